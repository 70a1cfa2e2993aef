// Stands in for the phone's launcher and screen (Robolectric is the app's host here): the README's
// start command. It opens DiagnosticsActivity through the launcher intent and RouterBridgeActivity
// through an intent with an `otp` extra that the backend stand-in issued, runs what a first-time
// user would (Run Diagnostics, the Wi-Fi and Nearby tabs; the OTP, then a support agent's request
// and Stop), prints each screen's visible texts and saves a PNG of each screen under target/start/.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvodor.portal.R
import com.torvodor.portal.RouterBridgeActivity
import com.torvodor.portal.http
import com.torvodor.portal.text
import com.torvodor.portal.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun diagnostics() {
        Device.connectWifi(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        waitUntil { activity.text(R.id.tvPathIspIp) != "—" && activity.text(R.id.tvPathIspIp).isNotBlank() }
        show(activity, "diagnostics")
        activity.findViewById<View>(R.id.btnRunFullCheck).performClick()
        waitUntil(120_000) { activity.findViewById<View>(R.id.layoutVerdict).isShown }
        show(activity, "diagnostics-verdict")
        activity.findViewById<View>(R.id.navWifiWrap).performClick()
        activity.findViewById<View>(R.id.btnScanLan).performClick()
        waitUntil { activity.findViewById<ViewGroup>(R.id.layoutLanDevices).childCount > 0 }
        show(activity, "diagnostics-wifi")
        activity.findViewById<View>(R.id.navNearbyWrap).performClick()
        waitUntil { activity.findViewById<ViewGroup>(R.id.layoutNearbyList).childCount > 0 }
        show(activity, "diagnostics-nearby")
    }

    @Test
    fun routerBridge() {
        Device.connectWifi(app)
        val otp = JSONObject(http("POST", "https://portal-api.example/api/remote-router/issue-otp").second).getString("otp")
        val intent = Intent(app, RouterBridgeActivity::class.java).putExtra("otp", otp)
        val activity = Robolectric.buildActivity(RouterBridgeActivity::class.java, intent).setup().get()
        waitUntil { JSONObject(http("GET", "https://portal-api.example/api/remote-router/session/$otp").second).optBoolean("connected") }
        val page = http("GET", "https://portal-api.example/api/remote-router/agent/$otp/").second
        println("Support agent's request through the phone: " + Regex("<title>(.*?)</title>").find(page)?.groupValues?.get(1))
        waitUntil { activity.text(R.id.tvRequestCount) == "1" }
        show(activity, "router-bridge")
        activity.findViewById<View>(R.id.btnStop).performClick()
        Host.idle()
        show(activity, "router-bridge-stopped")
    }

    /** Prints the texts a user sees on the screen and saves the screen as target/start/<name>.png. */
    private fun show(activity: Activity, name: String) {
        Host.idle()
        println("=== ${activity.javaClass.simpleName} ($name) ===")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println(v.text.toString().replace('\n', ' '))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        val root = activity.window.decorView
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${file.path})")
    }
}
