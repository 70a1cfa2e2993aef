package com.torvodor.portal

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.torvodor.portal.RouterBridgeForegroundService as Fgs
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class RouterBridgeJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = "https://portal-api.example/api/remote-router"

    @Before
    fun setUp() {
        Device.connectWifi(app)
        AppLocale.setLocale(app, "en")
    }

    @After
    fun tearDown() {
        // The companion outlives the test: end any session through the service's own stop path.
        if (Fgs.isSessionActive) {
            app.startService(Intent(app, Fgs::class.java).setAction(Fgs.ACTION_STOP))
            Host.idle()
        }
        Fgs.isSessionActive = false
        Fgs.setListener(null)
    }

    private fun issueOtp(maxDuration: Int? = null) =
        JSONObject(http("POST", "$api/issue-otp", maxDuration?.let { """{"max_duration":$it}""" }).second).getString("otp")

    private fun session(otp: String) = JSONObject(http("GET", "$api/session/$otp").second)

    private fun launch(otp: String? = null): RouterBridgeActivity {
        val intent = Intent(app, RouterBridgeActivity::class.java).apply { if (otp != null) putExtra("otp", otp) }
        return Robolectric.buildActivity(RouterBridgeActivity::class.java, intent).setup().get()
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.allow(otp: String) {
        findViewById<EditText>(R.id.etOtp).setText(otp)
        click(R.id.btnAllow)
    }

    private fun Activity.awaitActive(otp: String) {
        waitUntil {
            session(otp).optBoolean("connected") && text(R.id.tvStatus) == "Connected — support session active"
        }
        assertTrue(shown(R.id.layoutActiveSection))
        assertFalse(shown(R.id.layoutOtpSection))
        assertTrue(Fgs.isSessionActive)
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()

    /** Bridge closed, end-session posted, notification gone, the screen back at the OTP section. */
    private fun Activity.assertStopped(otp: String) {
        waitUntil { session(otp).getString("state") == "ended" && !Fgs.isSessionActive && shown(R.id.layoutOtpSection) }
        assertFalse(session(otp).getBoolean("connected"))
        assertFalse(shown(R.id.layoutActiveSection))
        assertNull(notification())
    }

    @Test
    fun openShowsGatewayAndOtpSection() {
        val a = launch()
        assertEquals("192.168.0.1", a.text(R.id.tvRouterIp))
        assertTrue(a.shown(R.id.layoutOtpSection))
        assertFalse(a.shown(R.id.layoutActiveSection))
        assertEquals("Waiting for OTP", a.text(R.id.tvStatus))
    }

    @Test
    fun gatewayDetection_wifiDefaultRouteThenDhcpThenFixed() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork
        fun route(prefix: String, gw: String) = RouteInfo(IpPrefix(prefix), InetAddress.getByName(gw), "wlan0")
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(route("::/0", "fe80::1"))
            addRoute(route("0.0.0.0/0", "10.0.0.138"))
        })
        val bridge = RouterBridgeService(app)
        assertEquals("10.0.0.138", bridge.detectGatewayIp())
        // Not on Wi-Fi: the routes are not used, DHCP's gateway (least-significant byte first) is.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        val wm = app.getSystemService(WifiManager::class.java)
        shadowOf(wm).setDhcpInfo(wm.dhcpInfo.apply { gateway = 0x010510AC })
        assertEquals("172.16.5.1", bridge.detectGatewayIp())
        shadowOf(wm).setDhcpInfo(wm.dhcpInfo.apply { gateway = 0 })
        assertEquals("192.168.0.1", bridge.detectGatewayIp())
    }

    @Test
    fun allowVerifiesSixDigitOtpAndStartsBridge() {
        val a = launch()
        a.allow("12345")
        assertEquals("Please enter a valid 6-digit OTP code", ShadowToast.getTextOfLatestToast())
        assertEquals("Waiting for OTP", a.text(R.id.tvStatus))
        assertTrue(a.findViewById<View>(R.id.btnAllow).isEnabled)

        a.allow("000000") // never issued
        waitUntil { a.findViewById<View>(R.id.btnAllow).isEnabled }
        assertEquals("This OTP is invalid or has expired", a.text(R.id.tvStatus))
        assertEquals("This OTP is invalid or has expired", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown(R.id.layoutOtpSection))
        assertFalse(Fgs.isSessionActive)

        val otp = issueOtp()
        a.allow(otp)
        a.awaitActive(otp)
        val s = session(otp)
        assertEquals("active", s.getString("state"))
        assertEquals("192.168.0.1", s.getString("router_ip"))
        assertEquals("Remote Router Support Active", notification()!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun otpExtraIsVerifiedAtOnceOnlyWithSixChars() {
        for (bad in listOf("12345", "1234567")) {
            val a = launch(bad)
            assertEquals(bad, a.text(R.id.etOtp))
            assertEquals("Waiting for OTP", a.text(R.id.tvStatus))
            assertTrue(a.findViewById<View>(R.id.btnAllow).isEnabled)
        }
        val otp = issueOtp()
        val a = launch(otp)
        a.awaitActive(otp)
        assertEquals("active", session(otp).getString("state"))
    }

    @Test
    fun agentReachesRouterThroughPhoneWithCountAndCountdown() {
        val otp = issueOtp(300)
        val a = launch(otp)
        a.awaitActive(otp)
        val (code, page) = http("GET", "$api/agent/$otp/")
        assertEquals(200, code)
        assertTrue(page.contains("<title>Home Router</title>") && page.contains("android-phone"))
        // The router's own status passes through unchanged.
        val (missing, body) = http("GET", "$api/agent/$otp/nope.html")
        assertEquals(404, missing)
        assertTrue(body.contains("404 Not Found"))
        waitUntil { a.text(R.id.tvRequestCount) == "2" }
        assertEquals(2, session(otp).getInt("requests"))
        waitUntil { Regex("04:5\\d").matches(a.text(R.id.tvTimer)) }
        val n = notification()!!
        assertTrue(Regex("Time left: 0[45]:\\d\\d • Requests: 2").matches(n.extras.getString(Notification.EXTRA_TEXT)!!))
        assertEquals("Stop", n.actions.single().title)
    }

    @Test
    fun unreachableRouter_answers502AndIsNotCounted() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.0.2"), "wlan0"))
        })
        val otp = issueOtp()
        val a = launch(otp)
        assertEquals("192.168.0.2", a.text(R.id.tvRouterIp))
        a.awaitActive(otp)
        assertEquals("192.168.0.2", session(otp).getString("router_ip"))
        val (code, body) = http("GET", "$api/agent/$otp/")
        assertEquals(502, code)
        assertTrue(body.isNotBlank())
        Host.idle()
        assertEquals("0", a.text(R.id.tvRequestCount))
        assertTrue(Fgs.isSessionActive)
    }

    @Test
    fun stopByButtonAndByNotificationAction() {
        val a = launch()
        val first = issueOtp()
        a.allow(first)
        a.awaitActive(first)
        a.click(R.id.btnStop)
        a.assertStopped(first)
        assertEquals("", a.text(R.id.etOtp))

        // A second session on the same screen and service, stopped from the notification.
        val second = issueOtp()
        a.allow(second)
        a.awaitActive(second)
        val stop = notification()!!.actions.single().actionIntent
        val sent = shadowOf(stop).savedIntent
        assertEquals(Fgs.ACTION_STOP, sent.action)
        assertEquals(Fgs::class.java.name, sent.component!!.className)
        stop.send()
        a.assertStopped(second)
        assertEquals("Session ended: Session stopped by user", a.text(R.id.tvStatus))
    }

    @Test
    fun serverClosingSocket_endsSessionOnScreen() {
        val otp = issueOtp()
        val a = launch(otp)
        a.awaitActive(otp)
        http("POST", "$api/end-session", JSONObject().put("session_token", Fgs.currentSessionToken).toString())
        waitUntil { !Fgs.isSessionActive && a.shown(R.id.layoutOtpSection) }
        assertEquals("Session ended: Session ended", a.text(R.id.tvStatus))
        assertNull(notification())
    }

    @Test
    fun sessionExpiresAfterMaxDuration() {
        val otp = issueOtp(3)
        val a = launch(otp)
        a.awaitActive(otp)
        waitUntil(10_000) { a.shown(R.id.layoutOtpSection) }
        assertEquals("Session ended: 20-minute session limit reached", a.text(R.id.tvStatus))
        assertEquals("20-minute session limit reached", ShadowToast.getTextOfLatestToast())
        a.assertStopped(otp)
    }

    @Test
    fun backAsksToKeepRunningOrStop() {
        val idle = launch()
        idle.onBackPressedDispatcher.onBackPressed()
        assertTrue(idle.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        val otp = issueOtp()
        val a = launch(otp)
        a.awaitActive(otp)
        a.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(a.isFinishing)
        assertEquals(200, http("GET", "$api/agent/$otp/").first)
        assertTrue(Fgs.isSessionActive)
        assertEquals("active", session(otp).getString("state"))

        // Opened again (as from the notification), the screen shows the running session.
        val again = launch()
        assertTrue(again.shown(R.id.layoutActiveSection))
        waitUntil { again.text(R.id.tvRequestCount) == "1" }
        again.click(R.id.btnBack)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertTrue(again.isFinishing)
        again.assertStopped(otp)
    }
}
