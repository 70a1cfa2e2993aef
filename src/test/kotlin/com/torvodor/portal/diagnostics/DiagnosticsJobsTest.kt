/*
 * Drives the diagnostics screen end to end under Robolectric, as a user would. Each test opens the
 * launcher activity through launch(), which waits for the customer line in the top bar. It then
 * clicks views, fills dialogs and polls with waitUntil until pings, the full check, scans and
 * traces have updated the views. The report and PDF actions only toast "Run Diagnostics first"
 * until runCheck has finished a check. Every controller is kept in screens and torn down after the
 * test, and the process-wide night mode is reset.
 */
package com.torvodor.portal.diagnostics

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.torvodor.portal.AppLocale
import com.torvodor.portal.R
import com.torvodor.portal.click
import com.torvodor.portal.http
import com.torvodor.portal.text
import com.torvodor.portal.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.Host

/** The diagnostics screen's jobs, driven as a user drives them, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    /**
     * Robolectric's application instance; Wi-Fi setup, preferences, permission shadows and package
     * lookups all go through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller launch() creates is added here so close() can pause, stop and destroy it;
     * tabsRefreshSettingsPermissionAndRouter launches two.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * A latency as the screen prints it: digits, a point, one decimal and " ms", for example "12.3
     * ms". It is used with matches(), so the whole text must fit.
     */
    private val ms = Regex("\\d+\\.\\d ms")

    /**
     * Runs before each test so the device reports a connected Wi-Fi network, whose SSID, gateway
     * and addresses the assertions below expect.
     */
    @Before fun wifi() = Device.connectWifi(app)

    /**
     * Tears down the screens in lifecycle order, then resets the default night mode.
     * AppCompatDelegate keeps that mode in a static, so the dark theme from
     * openShowsSnapshotConfigAndTheme would otherwise carry into later tests.
     */
    @After fun close() {
        screens.forEach { it.pause().stop().destroy() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** Opens the launcher activity; [first] sees it before the remote config has been shown. */
    private fun launch(first: (Activity) -> Unit = {}): Activity {
        // The launcher intent is resolved from the package manager and its class loaded by name,
        // so the test opens whatever the manifest marks as launcher without naming the class.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() in two halves, so [first] runs before the looper can show the config.
        val c = Robolectric.buildActivity(type, intent).create().also { screens += it }
        // create() has run but start() has not, so [first] sees the inflated views with their
        // defaults.
        val a = c.get()
        first(a)
        // Finishes the lifecycle. waitUntil then idles the looper and services until the top
        // subtitle shows the customer line, which is how every test knows the config is applied
        // before it acts.
        c.start().postCreate(null).resume().visible()
        waitUntil { a.text(R.id.tvTopSub).startsWith("Stand-in Customer") }
        return a
    }

    /**
     * Starts the full check and waits up to 90 s for the verdict panel, adding every step label it
     * sees to [steps].
     */
    private fun runCheck(a: Activity, steps: MutableSet<String> = mutableSetOf()) {
        a.findViewById<View>(R.id.btnRunFullCheck).performClick()
        // Records the label right after the click. Later labels are sampled only on each poll,
        // about every 50 ms, so a briefly shown step may be missing from the set.
        steps += a.text(R.id.tvCheckStep)
        waitUntil(90_000) { steps += a.text(R.id.tvCheckStep); a.findViewById<View>(R.id.layoutVerdict).isShown }
    }

    /**
     * Each child of the live ping container is one row, itself a LinearLayout. The tests use child
     * 1 for the host texts, child 2 for a graph and child 3 for the latency label.
     */
    private fun Activity.rows() = findViewById<LinearLayout>(R.id.layoutLivePingRows).kids().map { it as LinearLayout }
    /**
     * Lists the direct children in index order; the cast throws ClassCastException on a view that
     * isn't a ViewGroup.
     */
    private fun View.kids() = (this as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    /**
     * Collects the text of every TextView below this view, depth first in child order; any other
     * leaf gives an empty list.
     */
    private fun View.texts(): List<String> = (this as? TextView)?.let { listOf(it.text.toString()) } ?: (this as? ViewGroup)?.kids()?.flatMap { it.texts() }.orEmpty()
    /**
     * Returns the first EditText found depth first, or null; used to reach the input inside a
     * dialog's decor view.
     */
    private fun View.edit(): EditText? = this as? EditText ?: (this as? ViewGroup)?.kids()?.firstNotNullOfOrNull { it.edit() }
    private fun LinearLayout.latency() = (getChildAt(3) as TextView).text.toString()
    /**
     * Reads the graph's private "points" list by reflection and returns how many samples it holds;
     * it throws if that class declares no such field.
     */
    private fun samples(v: Any) = (v.javaClass.getDeclaredField("points").apply { isAccessible = true }.get(v) as List<*>).size
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Gives one string per child of the container, with that child's texts joined by spaces, for
     * example one device row in the LAN list.
     */
    private fun list(a: Activity, id: Int) = a.findViewById<View>(id).kids().map { it.texts().joinToString(" ") }

    @Test fun openShowsSnapshotConfigAndTheme() {
        // Stores the dark theme in preferences before launch, so the night-mode check at the end
        // sees it applied.
        app.getSharedPreferences("netcare_isp_prefs", 0).edit().putString("portal_theme", "dark").commit()
        // Before the config is shown the label is in Bengali; the config then switches the screen
        // to English.
        val a = launch { assertEquals("লাইভ পিং", it.text(R.id.lblLivePingTitle)) }
        waitUntil { a.text(R.id.lblLivePingTitle) == "Live Ping" }
        assertEquals("en", AppLocale.getLocale(app))
        assertEquals("Stand-in Customer • ID: ORB-1042", a.text(R.id.tvTopSub))
        assertEquals("HomeNet", a.text(R.id.tvTopSsid))
        assertEquals("192.168.0.1", a.text(R.id.tvPathRouterIp))
        assertEquals("192.168.0.105", a.text(R.id.tvPathPhoneIp))
        assertEquals("Stand-in Broadband", a.text(R.id.tvPathIspTitle))
        assertEquals("127.0.0.1", a.text(R.id.tvPathIspIp))
        assertEquals("-58 dBm", a.text(R.id.tvMetricSignal))
        assertEquals("144 Mbps", a.text(R.id.tvMetricLink))
        assertEquals("Ch 6 · BT OFF", a.text(R.id.tvMetricChannel))
        assertTrue(a.text(R.id.tvWifiDetails).startsWith("SSID: HomeNet\nStandard: Wi-Fi 4"))
        // The public IP line is waited for rather than asserted at once, as it fills in after the
        // rest of the snapshot.
        waitUntil { a.text(R.id.tvNetDetailsBody).contains("Public IP  : 127.0.0.1 (Stand-in Broadband)") }
        assertTrue(a.text(R.id.tvNetDetailsBody).contains("Gateway IP : 192.168.0.1\nDNS Server : 8.8.8.8"))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test fun livePingFillsRowsMetricsAndGraphs() {
        val a = launch()
        // Waits until every visible row shows a latency in the "x.y ms" form; a row still pinging
        // fails the match.
        waitUntil { a.rows().filter { it.visibility == View.VISIBLE }.all { ms.matches(it.latency()) } }
        // Ten rows are visible; the last, custom row stays hidden until a host is added, as
        // customPingHost shows.
        assertEquals(10, a.rows().count { it.visibility == View.VISIBLE })
        assertTrue(a.text(R.id.tvMetricRouterPing), ms.matches(a.text(R.id.tvMetricRouterPing)))
        assertTrue(a.text(R.id.tvMetricDns), ms.matches(a.text(R.id.tvMetricDns)))
        val graph = a.findViewById<SparklineView>(R.id.graphWifiLatency)
        // The Wi-Fi latency graph, the home signal graph and the first row's graph (child 2) each
        // need at least one sample.
        assertTrue(samples(graph) > 0 && samples(a.findViewById(R.id.graphHomeWifiSignal)) > 0 && samples(a.rows()[0].getChildAt(2)) > 0)
        val n = samples(graph)
        val dns = mutableSetOf<String>()
        // Waits for three more latency samples and records every DNS subtitle seen meanwhile. Each
        // must read "resolving (x.yms)", with no space before "ms".
        waitUntil { dns += a.text(R.id.tvMetricDnsSub); samples(graph) >= n + 3 }
        assertTrue(dns.toString(), dns.all { it.matches(Regex("resolving \\(\\d+\\.\\d+ms\\)")) })
    }

    @Test fun customPingHost() {
        val a = launch()
        // Opens the add-host dialog, types [host] into its first EditText, confirms, then idles
        // the looper so the row updates before the caller checks it.
        fun add(host: String) {
            a.click(R.id.btnAddPingHost)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.window!!.decorView.edit()!!.setText(host)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.idle()
        }
        val custom = a.rows().last()
        // A host of only spaces leaves the custom row hidden.
        add("   ")
        assertEquals(View.GONE, custom.visibility)
        add("192.168.0.20")
        assertEquals(View.VISIBLE, custom.visibility)
        // Child 1 of the custom row shows the added host twice.
        assertEquals(listOf("192.168.0.20", "192.168.0.20"), (custom.getChildAt(1)).texts())
        waitUntil { ms.matches(custom.latency()) }
    }

    @Test fun runDiagnosticsShowsVerdictAndSpeeds() {
        val a = launch()
        val steps = mutableSetOf<String>()
        runCheck(a, steps)
        // Only the first step's label and some step 3 label are required, because the set holds
        // only what the polls caught.
        assertTrue(steps.toString(), "1/4: Checking Wi-Fi & device health..." in steps && steps.any { it.startsWith("3/4: Measuring ") })
        assertEquals("OK", a.text(R.id.tvVerdictTag))
        assertEquals("Everything is working normally", a.text(R.id.tvVerdictTitle))
        assertEquals("Your router, Wi-Fi signal, and internet connection are all healthy.", a.text(R.id.tvVerdictDesc))
        assertTrue(a.text(R.id.tvVerdictWifiSpeed).matches(Regex("~\\d+\\.\\d Mbps")))
        // The subtitle begins with the 2.4 GHz band and the 144 Mbps link from the Wi-Fi setup.
        assertTrue(a.text(R.id.tvVerdictWifiSpeedSub).startsWith("2.4 GHz • Link 144 Mbps • "))
        // Parses the download figure out of "↓ x.y Mbps" so it can be checked above zero; the
        // upload line must read "↑ x.y Mbps • Ping x.y ms".
        val down = Regex("↓ (\\d+\\.\\d) Mbps").matchEntire(a.text(R.id.tvVerdictNetSpeed))!!.groupValues[1].toDouble()
        assertTrue(down > 0 && a.text(R.id.tvVerdictNetSpeedSub).matches(Regex("↑ \\d+\\.\\d Mbps • Ping \\d+\\.\\d ms")))
    }

    @Test fun reportSheet() {
        val a = launch()
        a.click(R.id.btnViewReport)
        assertEquals("Run Diagnostics first", toast())
        runCheck(a)
        a.click(R.id.btnViewReport)
        // After a check the report opens as a bottom sheet, which is the latest dialog.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertEquals("OK", sheet.findViewById<TextView>(R.id.tvDrawerTag)!!.text.toString())
        assertTrue(sheet.findViewById<TextView>(R.id.tvDrawerNetSpeedSub)!!.text.endsWith("\nOrbitnet ISP Server"))
        val details = sheet.findViewById<TextView>(R.id.tvDrawerDetailsBody)!!.text.toString()
        // The details start with the SSID, 2437 MHz and channel 6, and end with the 50 Mbps
        // package and the public IP.
        assertTrue(details, details.startsWith("SSID: HomeNet (2437 MHz, Ch 6)") && details.endsWith("ISP Package: 50 Mbps  •  Public IP: 127.0.0.1"))
    }

    @Test fun pdfExportShared() {
        val a = launch()
        a.click(R.id.btnExportPdf)
        assertEquals("Run Diagnostics first", toast())
        runCheck(a)
        a.click(R.id.btnExportPdf)
        // Waits for a started activity or for any toast other than the earlier one; if only a
        // toast comes, the next line fails and shows its text.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null || toast() != "Run Diagnostics first" }
        val chooser = shadowOf(a).nextStartedActivity ?: throw AssertionError("no share intent; toast: ${toast()}")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is shared as a content URI under the app's FileProvider authority.
        assertEquals("content" to "com.torvodor.portal.fileprovider", uri.scheme to uri.authority)
        // Exactly one file must sit in the cache's reports folder, and the URI must name it.
        val pdf = File(app.cacheDir, "reports").listFiles()!!.single()
        assertEquals(pdf.name, uri.lastPathSegment)
        assertEquals("%PDF", pdf.readText().take(4))
    }

    @Test fun sendToIsp() {
        val a = launch()
        runCheck(a)
        a.click(R.id.btnSendToIsp)
        val d = ShadowDialog.getLatestDialog()
        // The send dialog's summary badge starts with the verdict tag from the check.
        assertTrue(d.findViewById<TextView>(R.id.tvDialogSummaryBadge).text.startsWith("Tag: OK"))
        d.findViewById<EditText>(R.id.etDialogNote).setText("Slow every evening")
        d.findViewById<View>(R.id.btnDialogSend).performClick()
        waitUntil { toast()?.matches(Regex("Ticket #\\d+ sent to ISP support!")) == true }
        // Reads back the ticket the server stored last, to confirm that the note and tag reached
        // it.
        val ticket = JSONObject(http("GET", "https://isp-portal.example/portal/api/diagnostic-ticket/last").second)
        assertEquals("Slow every evening", ticket.getString("customer_note"))
        assertEquals("OK", ticket.getString("issue_tag"))
        assertEquals("Send to ISP", a.text(R.id.btnSendToIsp))
    }

    @Test fun lanScan() {
        val a = launch()
        a.click(R.id.navWifiWrap)
        // The Wi-Fi tab is opened first; the test treats the scan button being enabled again as
        // the end of the scan.
        a.click(R.id.btnScanLan)
        waitUntil { a.findViewById<View>(R.id.btnScanLan).isEnabled }
        // The other addresses don't answer, so .200 is probed about 6 s into the scan.
        assertEquals("Connected devices (4)", a.text(R.id.tvLanCountTitle))
        // Each row reads "• <address> ..."; the address is cut out between "• " and the next
        // space, and the four must be in this ascending order.
        assertEquals(listOf("192.168.0.1", "192.168.0.105", "192.168.0.20", "192.168.0.200"), list(a, R.id.layoutLanDevices).map { it.substringAfter("• ").substringBefore(" ") })
        assertTrue(list(a, R.id.layoutLanDevices)[0].contains("Router"))
    }

    @Test fun nearbyWifi() {
        val a = launch()
        a.click(R.id.navNearbyWrap)
        waitUntil { a.findViewById<View>(R.id.btnScanNearby).isEnabled && list(a, R.id.layoutNearbyList).isNotEmpty() }
        // The band buttons count nearby APs: 8 in all, 6 on 2.4 GHz, 2 on 5 GHz.
        assertEquals(listOf("All (8)", "2.4 GHz (6)", "5 GHz (2)"), listOf(R.id.btnBandAll, R.id.btnBand24, R.id.btnBand5).map { a.text(it) })
        assertEquals(8, list(a, R.id.layoutNearbyList).size)
        assertEquals("4 router(s) are conflicting on Ch 6! Action: Switch 2.4 GHz channel to 1 in router settings (Load: Ch1=1, Ch6=4, Ch11=1).", a.text(R.id.tvChannelAdvice))
        a.click(R.id.btnBand5)
        assertEquals(listOf("HomeNet-5G CLEAR 5 GHz  •  Ch 36  •  -63 dBm", "Neighbor-5G CLEAR 5 GHz  •  Ch 149  •  -74 dBm"), list(a, R.id.layoutNearbyList))
        val map = a.findViewById<ChannelMapView>(R.id.channelMapView)
        // Reads the map's private "aps" list by reflection; the band filter applies to the channel
        // map too, leaving the two 5 GHz APs.
        assertEquals(2, (map.javaClass.getDeclaredField("aps").apply { isAccessible = true }.get(map) as List<*>).size)
        a.click(R.id.btnBand24)
        assertEquals(6, list(a, R.id.layoutNearbyList).size)
        assertTrue(list(a, R.id.layoutNearbyList)[0].startsWith("Rahman_WiFi CONFLICT"))
        // With both scan permissions denied, a rescan clears the list and the advice asks for the
        // location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        a.click(R.id.btnScanNearby)
        waitUntil { a.findViewById<View>(R.id.btnScanNearby).isEnabled }
        assertEquals("Tap the location permission button above to scan nearby Wi-Fi.", a.text(R.id.tvChannelAdvice))
        assertEquals(0, list(a, R.id.layoutNearbyList).size)
    }

    @Test fun routeTrace() {
        val a = launch()
        a.click(R.id.navToolsWrap)
        a.click(R.id.btnRunTrace)
        waitUntil { a.findViewById<View>(R.id.btnRunTrace).isEnabled }
        assertEquals("Traced 1 hops to 8.8.8.8:", a.text(R.id.tvTraceOutput))
        assertTrue(list(a, R.id.layoutTraceHops).single().startsWith("#1 8.8.8.8  ✓"))
        // The chip both fills the host field and starts a trace; no click on the run button
        // follows, yet the output changes to the new host.
        a.click(R.id.chipTraceCf)
        assertEquals("1.1.1.1", a.text(R.id.etTraceHost))
        waitUntil { a.findViewById<View>(R.id.btnRunTrace).isEnabled }
        assertEquals("Traced 1 hops to 1.1.1.1:", a.text(R.id.tvTraceOutput))
        assertTrue(list(a, R.id.layoutTraceHops).single().startsWith("#1 1.1.1.1  ✓"))
    }

    @Test fun routerRecommender() {
        val a = launch()
        a.click(R.id.navToolsWrap)
        fun pick(size: Int, devices: Int, usage: Int): String {
            // Sets the three spinners by position and clicks recommend; only the first line of the
            // result, the router name, is returned.
            listOf(R.id.spRouterSize to size, R.id.spRouterDevices to devices, R.id.spRouterUsage to usage)
                .forEach { (id, i) -> a.findViewById<Spinner>(id).setSelection(i) }
            a.click(R.id.btnRecommendRouter)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvRouterRecResult).visibility)
            return a.text(R.id.tvRouterRecResult).substringBefore("\n")
        }
        assertEquals("Dual-Band AC1200 Gigabit Router (2.4 GHz + 5 GHz)", pick(0, 0, 0))
        assertEquals("Dual-Band Wi-Fi 6 Router (AX1500 / AX1800)", pick(1, 1, 1))
        assertEquals("Wi-Fi 6 Mesh System (AX1800 / AX3000 Dual-Node)", pick(2, 0, 0))
    }

    @Test fun tabsRefreshSettingsPermissionAndRouter() {
        val a = launch()
        val tabs = listOf(R.id.tabHome, R.id.tabWifi, R.id.tabNearby, R.id.tabTools)
        // Lists the tabs currently visible; each nav click must leave exactly one.
        fun shown() = tabs.filter { a.findViewById<View>(it).visibility == View.VISIBLE }
        a.click(R.id.navToolsWrap)
        assertEquals(listOf(R.id.tabTools), shown())
        a.click(R.id.navNearbyWrap)
        assertEquals(listOf(R.id.tabNearby), shown())
        waitUntil { a.text(R.id.btnBandAll) == "All (8)" }
        val wm = app.getSystemService(WifiManager::class.java)
        // Cuts the Wi-Fi shadow's scan results to the first three before the refresh.
        shadowOf(wm).setScanResults(wm.scanResults.take(3))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeDiagRefresh)
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly, with isRefreshing set first as a swipe would set it.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh must rescan, taking the count from 8 to 2, and must also clear the
        // refreshing state.
        waitUntil { a.text(R.id.btnBandAll) == "All (2)" && !swipe.isRefreshing }
        a.click(R.id.navHomeWrap)
        assertEquals(listOf(R.id.tabHome), shown())

        a.click(R.id.btnWifiSettings)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Tapping the router node opens the gateway's web page over http with ACTION_VIEW.
        a.click(R.id.nodeRouter)
        val router = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://192.168.0.1", router.action to router.dataString)

        assertEquals(View.GONE, a.findViewById<View>(R.id.btnGrantLocation).visibility)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A second screen launched after the denial shows the button.
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.btnGrantLocation).visibility)
    }
}
