/*
 * Checks the engine's and tools' rules directly, without the screen. It covers verdict tags and
 * issue titles built from fixed Wi-Fi, device, ping and speed values, plus the router speed
 * estimate, ping statistics, router tiers, distances and channel analysis. It also covers the
 * network calls for config, tickets and the public ISP lookup. For those, fault() queues failures
 * on the servers, and clearFaults() posts to the same endpoint after each test. setUp first
 * connects Wi-Fi and selects English, since messages are compared as English text.
 */
package com.torvodor.portal.diagnostics

import android.Manifest
import android.os.Build
import com.torvodor.portal.AppLocale
import com.torvodor.portal.http
import java.io.File
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Engine and tools are built on the Robolectric application, so they share its preferences,
     * permissions and Wi-Fi state with the test.
     */
    private val engine = NetworkDiagnosticEngine(app)
    private val tools = AdvancedNetworkTools(app)
    /**
     * Base snapshot: connected on 5 GHz (5180 MHz, channel 36) at -50 dBm with a 433 Mbps link.
     * Tests change single fields with copy().
     */
    private val wifi = WifiSnapshot(true, true, Device.SSID, Device.BSSID, -50, 433, 5180, 36, "Wi-Fi 5",
        Device.IP, Device.GATEWAY, Device.DNS, 0, "Low")
    /**
     * Base device health; the tests change only isBatterySaver and ramUsedPct.
     */
    private val dev = DeviceHealth(40, 1536, 4.0, 20.0, 82, false, true, "Normal")
    private val speed = SpeedTestResult("S", 10.0, 1.0, 45.0, 20.0, "Normal")

    /**
     * Builds stats with min, avg and max all equal to [avg]; unreachable hosts are given avg -1.0
     * and loss 100.0, matching what measurePing returns for one.
     */
    private fun ping(avg: Double, reachable: Boolean = true, loss: Double = 0.0, jitter: Double = 0.0) =
        PingStats("h", "l", avg, avg, avg, jitter, loss, reachable)

    /**
     * Calls evaluateVerdict with the base values unless overridden; the 50.0 appears as "/ 50
     * Mbps" in the slow-line title.
     */
    private fun verdict(w: WifiSnapshot = wifi, d: DeviceHealth = dev, gw: PingStats = ping(2.0), dns: PingStats = ping(5.0),
                        google: PingStats = ping(30.0), sp: SpeedTestResult? = speed, router: WifiRouterSpeedResult? = null) =
        engine.evaluateVerdict(w, d, gw, dns, google, sp, 50.0, router)

    private fun DiagnosticVerdict.titles() = issues.map { it.title }

    /**
     * A full report for the ticket and PDF calls, built on the base verdict; [cfg] may be null, as
     * in pdfReportWritten.
     */
    private fun report(cfg: DiagnosticConfig?) =
        FullDiagnosticReport("2025-01-01 10:00:00", cfg, wifi, dev, ping(2.0), ping(5.0), ping(8.0), ping(30.0), speed, null, verdict())

    /** Makes the stand-in at [host] answer the next [times] requests to [path] with [status] (0: drop). */
    private fun fault(host: String, path: String, status: Int, body: String = "", times: Int = 1) =
        assertEquals(200, http("POST", "http://$host/__standin/fail?path=$path&status=$status&times=$times&body=" +
            URLEncoder.encode(body, "UTF-8")).first)

    /**
     * Runs before each test: a connected Wi-Fi and the English locale.
     */
    @Before fun setUp() {
        Device.connectWifi(app)
        AppLocale.setLocale(app, "en")
    }

    /**
     * Runs after each test and posts to the fault endpoint with no path or status.
     */
    @After fun clearFaults() {
        http("POST", "http://localhost/__standin/fail")
    }

    @Test fun verdictOkKeepsWarningsOutOfTheTag() {
        val ok = verdict()
        assertEquals("OK", ok.tag)
        assertEquals("Everything is working normally", ok.title)
        assertTrue(ok.issues.isEmpty()) // Bluetooth on, but on 5 GHz
        // A -70 dBm signal on 2.4 GHz with Battery Saver on gives three warnings in this order,
        // yet the tag stays OK.
        val warned = verdict(w = wifi.copy(rssiDbm = -70, frequencyMhz = 2437), d = dev.copy(isBatterySaver = true))
        assertEquals("OK", warned.tag)
        assertEquals(listOf("Wi-Fi signal is moderate (-70 dBm)", "Bluetooth is ON while on 2.4 GHz Wi-Fi", "Battery Saver is ON"),
            warned.titles())
        assertTrue(warned.issues.all { it.severity == "warn" && it.tag == "AT HOME" })
    }

    @Test fun verdictBlamesHome() {
        // Without Wi-Fi, with router and upstream unreachable and no speed result, only the Wi-Fi
        // issue is listed.
        val offline = verdict(w = wifi.copy(isWifiConnected = false), gw = ping(-1.0, false, 100.0), google = ping(-1.0, false, 100.0), sp = null)
        assertEquals("AT HOME", offline.tag)
        assertEquals("Issue is with your home Wi-Fi or phone", offline.title)
        assertEquals(listOf("Phone is not connected to Wi-Fi"), offline.titles())
        // Each case below changes one input: -80 dBm, 20 % router loss, a 25 ms router ping, four
        // APs on the channel or 92 % RAM use; each gives AT HOME.
        assertEquals(listOf("Wi-Fi signal is very weak (-80 dBm)"), verdict(w = wifi.copy(rssiDbm = -80)).titles())
        assertEquals(listOf("Router packet loss or unreachable"), verdict(gw = ping(3.0, loss = 20.0)).titles())
        val slowRouter = verdict(gw = ping(25.0))
        assertEquals("AT HOME" to listOf("High router ping (25.0 ms)"), slowRouter.tag to slowRouter.titles())
        assertEquals("AT HOME", verdict(w = wifi.copy(nearbyOnSameChannel = 4)).tag)
        assertEquals("AT HOME", verdict(d = dev.copy(ramUsedPct = 92)).tag)
        val router = WifiRouterSpeedResult(72, 20.0, 2.0, 0.0, "2.4 GHz", "Good", "Moderate Wi-Fi Speed")
        // A 72 Mbps link estimated at 20.0 Mbps, with a 15.0 Mbps download, is blamed on the
        // router.
        val bottleneck = verdict(sp = speed.copy(downloadMbps = 15.0), router = router)
        assertEquals("AT HOME" to listOf("Wi-Fi router speed is bottlenecked (~20.0 Mbps, link 72 Mbps)"), bottleneck.tag to bottleneck.titles())
        // At -69 dBm the same 15.0 Mbps download is blamed on the weak signal, as the last issue.
        val weak = verdict(w = wifi.copy(rssiDbm = -69), sp = speed.copy(downloadMbps = 15.0))
        assertEquals("Slow speed (15.0 Mbps) due to weak Wi-Fi", weak.titles().last())
        assertEquals("AT HOME", weak.tag)
    }

    @Test fun verdictBlamesIspOnlyWhenTheRouterAnswers() {
        // An unreachable upstream with a reachable router gives ISP, even at -80 dBm.
        val noUpstream = verdict(w = wifi.copy(rssiDbm = -80), google = ping(-1.0, false, 100.0))
        assertEquals("ISP", noUpstream.tag) // outranks the weak signal
        assertEquals("Issue appears to be on the ISP line", noUpstream.title)
        assertTrue("Router is OK, but no internet upstream" in noUpstream.titles())
        assertEquals("ISP", verdict(google = ping(40.0, loss = 50.0)).tag)
        assertEquals(listOf("ISP DNS server is not responding"), verdict(dns = ping(-1.0, false, 100.0)).titles())
        // A 120 ms upstream latency is a single warning, yet it still sets the tag to ISP, unlike
        // the home warnings above.
        val latency = verdict(gw = ping(3.0), google = ping(120.0))
        assertEquals("ISP" to "warn", latency.tag to latency.issues.single().severity)
        assertEquals("High ISP upstream latency (120.0 ms)", latency.issues.single().title)
        val fastRouter = WifiRouterSpeedResult(433, 200.0, 2.0, 0.0, "5 GHz", "Excellent", "Fast Wi-Fi Link")
        // A fast router estimate (200.0 Mbps on a 433 Mbps link) with only 15.0 of the 50 Mbps
        // package puts the blame on the line.
        val slowLine = verdict(sp = speed.copy(downloadMbps = 15.0), router = fastRouter)
        assertEquals("ISP" to listOf("Wi-Fi router is fast (~200.0 Mbps), but internet speed is low (15.0 / 50 Mbps)"),
            slowLine.tag to slowLine.titles())
        // An unreachable router keeps the blame at home even without internet.
        assertEquals("AT HOME", verdict(gw = ping(-1.0, false, 100.0), google = ping(-1.0, false, 100.0)).tag)
    }

    @Test fun wifiRouterSpeedEstimate() {
        // Estimates from a snapshot with the given link, frequency, signal and gateway, plus a 2
        // ms ping with [jitter].
        fun est(link: Int, freq: Int, rssi: Int, gateway: String = "0.0.0.0", jitter: Double = 0.0) = engine.measureWifiRouterSpeed(
            wifi.copy(linkSpeedMbps = link, frequencyMhz = freq, rssiDbm = rssi, gatewayIp = gateway), ping(2.0, jitter = jitter))
        // At -58 dBm on 2.4 GHz the 144 Mbps link gives 72.0 Mbps, half of it, rated Excellent.
        val fast = est(144, 2437, -58)
        assertEquals(listOf(144, 72.0, "2.4 GHz", "Excellent", "Fast Wi-Fi Link"),
            listOf(fast.phyLinkMbps, fast.estimatedRealMbps, fast.bandLabel, fast.signalQualityLabel, fast.speedVerdict))
        // 433 Mbps at -65 dBm on 5 GHz gives 228.2, rated Good; 65 Mbps at -72 dBm gives 21.1,
        // rated Fair.
        val five = est(433, 5180, -65)
        assertEquals(listOf(228.2, "5 GHz", "Good"), listOf(five.estimatedRealMbps, five.bandLabel, five.signalQualityLabel))
        val fair = est(65, 2437, -72)
        assertEquals(listOf(21.1, "Fair", "Moderate Wi-Fi Speed"), listOf(fair.estimatedRealMbps, fair.signalQualityLabel, fair.speedVerdict))
        // A 25 ms jitter lowers the 72.0 estimate to 54.0, a quarter less.
        assertEquals(54.0, est(144, 2437, -58, jitter = 25.0).estimatedRealMbps, 0.0)
        val weak = est(144, 2437, -80)
        // At -80 dBm the same 144 Mbps link gives 28.8, a fifth of it, rated Weak.
        assertEquals(listOf(28.8, "Weak", "Slow Wi-Fi Link"), listOf(weak.estimatedRealMbps, weak.signalQualityLabel, weak.speedVerdict))
        val off = engine.measureWifiRouterSpeed(wifi.copy(isWifiConnected = false), ping(-1.0, false, 100.0))
        assertEquals(listOf(0.0, "Disconnected", "Wi-Fi Disconnected"), listOf(off.estimatedRealMbps, off.bandLabel, off.speedVerdict))
        // The router page probe can only raise the estimate: an unreachable gateway keeps it, the home router's page lifts it.
        assertEquals(0.5, est(1, 2437, -58, "10.9.9.9").estimatedRealMbps, 0.0)
        assertTrue(est(1, 2437, -58, Device.GATEWAY).estimatedRealMbps > 0.5)
    }

    @Test fun pingLossAndJitter() {
        // Four loopback pings: no loss, and min ≤ avg ≤ max.
        val lo = engine.measurePing("127.0.0.1", "lo", count = 4)
        assertTrue(lo.reachable)
        assertEquals(0.0, lo.packetLossPct, 0.0)
        assertTrue(lo.minMs >= 0 && lo.minMs <= lo.avgMs && lo.avgMs <= lo.maxMs)
        // Mean absolute difference of consecutive samples: never above the spread.
        assertTrue(lo.jitterMs >= 0 && lo.jitterMs <= lo.maxMs - lo.minMs + 0.1)
        // A single sample has zero jitter, and min, avg and max are equal.
        val one = engine.measurePing("8.8.8.8", "g", count = 1)
        assertEquals(listOf(true, 0.0, one.avgMs, one.avgMs), listOf(one.reachable, one.jitterMs, one.minMs, one.maxMs))
        // An unreachable host gives 100 % loss, avg -1.0 and zero jitter.
        val dead = engine.measurePing("10.9.9.9", "x", count = 3)
        assertEquals(listOf(false, 100.0, -1.0, 0.0), listOf(dead.reachable, dead.packetLossPct, dead.avgMs, dead.jitterMs))
        assertEquals(dead.copy(host = "", label = "b"), engine.measurePing("", "b"))
    }

    @Test fun routerRecommendationTiers() {
        // Takes the router name from each result pair for the three tiers given as index triples.
        val (basic, mid, mesh) = listOf(Triple(0, 0, 0), Triple(1, 1, 1), Triple(2, 0, 0)).map { tools.recommendRouter(it.first, it.second, it.third).first }
        assertTrue(basic.startsWith("Dual-Band AC1200"))
        assertTrue(mid.startsWith("Dual-Band Wi-Fi 6"))
        assertTrue(mesh.startsWith("Wi-Fi 6 Mesh"))
        assertEquals(basic, tools.recommendRouter(0, 1, 1).first) // score 4
        assertEquals(mid, tools.recommendRouter(1, 2, 1).first) // score 8
        assertEquals(mesh, tools.recommendRouter(1, 2, 2).first) // score 10
        // In Bengali the mesh tier name keeps its English prefix.
        AppLocale.setLocale(app, "bn")
        assertTrue(tools.recommendRouter(2, 2, 2).first.startsWith("Wi-Fi 6 Mesh সিস্টেম"))
    }

    @Test fun distanceEstimate() {
        // -60 dBm at 2437 MHz gives 6.2 m; weaker signals give larger distances.
        assertEquals(6.2, tools.estimateDistanceMeters(-60, 2437), 0.0)
        val d = listOf(-40, -55, -70).map { tools.estimateDistanceMeters(it, 2437) }
        assertTrue(d[0] < d[1] && d[1] < d[2])
        // At the same signal, 5 GHz gives a shorter distance than 2.4 GHz.
        assertTrue(tools.estimateDistanceMeters(-60, 5180) < 6.2)
        // Expected edges: -99 dBm at 2412 MHz gives 60.0 and -10 dBm at 5180 MHz gives 0.3; -100
        // dBm or a zero frequency gives -1.0.
        assertEquals(60.0, tools.estimateDistanceMeters(-99, 2412), 0.0)
        assertEquals(0.3, tools.estimateDistanceMeters(-10, 5180), 0.0)
        assertEquals(-1.0, tools.estimateDistanceMeters(-100, 2437), 0.0)
        assertEquals(-1.0, tools.estimateDistanceMeters(-60, 0), 0.0)
    }

    @Test fun nearbyChannelAnalysis() {
        // Analyses the device's own frequency and BSSID: channel 6 on 2.4 GHz, best channel 1,
        // scan allowed.
        val res = tools.analyzeNearbyChannels(Device.FREQUENCY, Device.BSSID)
        assertEquals(listOf(6, "2.4 GHz", 1, false), listOf(res.currentChannel, res.currentBand, res.best24Channel, res.permissionRequired))
        assertEquals(mapOf(1 to 1, 6 to 4, 11 to 1), res.channelLoads24) // channel 7 counts towards 6
        assertEquals(8, res.nearbyAps.size) // the phone's own AP left out
        // The list must already be sorted by signal, strongest first.
        assertEquals(res.nearbyAps.sortedByDescending { it.rssiDbm }, res.nearbyAps)
        assertTrue(res.nearbyAps.any { it.ssid == "<Hidden Wi-Fi>" && it.channel == 6 })
        assertTrue(res.nearbyAps.any { it.ssid == "Neighbor-5G" && it.channel == 149 && it.band == "5 GHz" })
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        // Without the scan permissions, channel and band still come from 5180 MHz, but the list is
        // empty and every 2.4 GHz load is 0.
        val denied = tools.analyzeNearbyChannels(5180, Device.BSSID)
        assertEquals(listOf(36, "5 GHz", true, 0), listOf(denied.currentChannel, denied.currentBand, denied.permissionRequired, denied.nearbyAps.size))
        assertEquals(mapOf(1 to 0, 6 to 0, 11 to 0), denied.channelLoads24)
        // Below API 33 only fine location allows the scan.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // SDK_INT is a static final field, so ReflectionHelpers is used to set it to 32.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertTrue(tools.analyzeNearbyChannels(Device.FREQUENCY, Device.BSSID).permissionRequired)
            // The snapshot's same-channel count is 0 as well when scanning isn't allowed.
            assertEquals(0, engine.collectWifiSnapshot().nearbyOnSameChannel)
        } finally {
            // Reset in finally, so a failed assertion doesn't leave SDK_INT at 32.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test fun fetchConfigFailuresGiveNull() {
        AppLocale.setLocale(app, "bn")
        // The locale is set to Bengali first, so the switch to English shows it came from
        // fetchConfig; the config lists three servers in order and a non-blank CSRF token.
        val cfg = engine.fetchConfig()!!
        assertEquals(listOf("isp", "bdix", "intl"), cfg.servers.map { it.id })
        assertTrue(cfg.csrfToken.isNotBlank())
        assertEquals("en", AppLocale.getLocale(app)) // the config's locale is stored
        val path = "/portal/api/diagnostic-config"
        // A 500 with a valid-looking body, an ok:false body under 200, and dropped connections
        // each make fetchConfig return null.
        fault("isp-portal.example", path, 500, """{"ok":true}""")
        assertNull(engine.fetchConfig())
        fault("isp-portal.example", path, 200, """{"ok":false,"message":"Login required"}""")
        assertNull(engine.fetchConfig())
        // Three drops are queued so the call fails even if it tries more than once.
        fault("isp-portal.example", path, 0, times = 3)
        assertNull(engine.fetchConfig())
    }

    @Test fun ticketSuccessAndFailureMessages() {
        val cfg = engine.fetchConfig()!!
        // A valid report gives success and a ticket number of at least 1001 in the message.
        val (ok, msg) = engine.submitDiagnosticTicket(report(cfg), "slow at night")
        assertTrue(msg, ok)
        val number = Regex("Ticket #(\\d+) sent to ISP support!").matchEntire(msg)!!.groupValues[1]
        assertTrue(number.toInt() >= 1001)
        val last = JSONObject(http("GET", "https://isp-portal.example/portal/api/diagnostic-ticket/last").second)
        assertEquals(listOf("OK", "slow at night", Device.SSID), listOf(last.getString("issue_tag"), last.getString("customer_note"), last.getString("wifi_ssid")))
        // A stale CSRF token gives false and a reload message.
        assertEquals(false to "CSRF token mismatch. Please reload the portal.",
            engine.submitDiagnosticTicket(report(cfg.copy(csrfToken = "stale")), ""))
        val path = "/portal/api/diagnostic-ticket"
        fault("isp-portal.example", path, 502, "<html>Bad Gateway</html>")
        // A 502 with an HTML body is reported as a login prompt carrying the status code.
        assertEquals(false to "Please log in to the portal and try again (HTTP 502)", engine.submitDiagnosticTicket(report(cfg), ""))
        fault("isp-portal.example", path, 0, times = 3)
        // A dropped connection gives false and a message starting "Failed to send report: ".
        val (sent, error) = engine.submitDiagnosticTicket(report(cfg), "")
        assertFalse(sent)
        assertTrue(error, error.startsWith("Failed to send report: "))
    }

    @Test fun publicIspFallsBackToIpApi() {
        // With ipinfo.io failing and the fallback answering status "fail", there is no earlier
        // answer, so null is returned.
        fault("ipinfo.io", "/json", 503)
        fault("ip-api.com", "/json/", 200, """{"status":"fail","message":"reserved range","query":"203.0.113.7"}""")
        assertNull(engine.fetchPublicIspInfo(forceRefresh = true))
        // An empty "ip" from ipinfo.io leads to the fallback, whose "as" value "AS64501 Fallback
        // Net" becomes "Fallback Net".
        fault("ipinfo.io", "/json", 200, """{"ip":"","org":"AS1 Nobody"}""")
        fault("ip-api.com", "/json/", 200, """{"status":"success","query":"203.0.113.9","as":"AS64501 Fallback Net"}""")
        assertEquals(PublicIspInfo("203.0.113.9", "Fallback Net"), engine.fetchPublicIspInfo(forceRefresh = true))
        // With three drops queued on ipinfo.io, the live answer still comes back.
        fault("ipinfo.io", "/json", 0, times = 3)
        val live = PublicIspInfo("127.0.0.1", "Stand-in Broadband")
        assertEquals(live, engine.fetchPublicIspInfo(forceRefresh = true))
        fault("ipinfo.io", "/json", 500)
        fault("ip-api.com", "/json/", 500)
        assertEquals(live, engine.fetchPublicIspInfo(forceRefresh = true)) // both down: the last answer stays
        // A new answer is queued on ipinfo.io, but without forceRefresh it isn't used.
        fault("ipinfo.io", "/json", 200, """{"ip":"198.51.100.1","org":"AS2 Other"}""")
        assertEquals(live, engine.fetchPublicIspInfo()) // within 60 s no lookup is made
    }

    @Test fun localeStoredAsEnOrBn() {
        // A null locale is stored as bn.
        AppLocale.setLocale(app, null)
        assertEquals("bn", AppLocale.getLocale(app))
        // en, EN and EN-us become en, and an empty string, fr and bn become bn; the raw value is
        // the assertion message.
        for ((raw, stored) in listOf("en" to "en", "EN-us" to "en", "" to "bn", "EN" to "en", "fr" to "bn", "bn" to "bn")) {
            AppLocale.setLocale(app, raw)
            assertEquals(raw, stored, AppLocale.getLocale(app))
        }
        // With the locale preferences cleared, the default is bn and isBn is true.
        app.getSharedPreferences("torvodor_locale_prefs", 0).edit().clear().commit()
        assertEquals("bn", AppLocale.getLocale(app))
        assertTrue(AppLocale.isBn(app))
    }

    @Test fun pdfReportWritten() {
        // Writes a report without a config; a null result fails with the message.
        val file = requireNotNull(engine.generatePdfReport(report(null))) { "no PDF written" }
        // The file goes into the cache's reports folder, the same folder the share flow reads.
        assertEquals(File(app.cacheDir, "reports"), file.parentFile)
        assertTrue(file.length() > 100)
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", String(file.readBytes().copyOf(4)))
    }
}
