// Stands in for the parts of Android that Robolectric leaves to the caller: the main thread's clock
// follows real time, and services the app starts (startService / startForegroundService) are
// created, handed their intents and destroyed once they stop themselves, as the system would. Used
// by the start and the tests.
package stubs

import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    private val services = mutableMapOf<String, Service>()
    private var lastRealMs = 0L
    private var app: Any? = null

    /** Runs what is due on the main thread, letting the clock catch up with real time, and starts requested services. */
    fun idle() {
        val now = System.currentTimeMillis()
        val looper = shadowOf(Looper.getMainLooper())
        if (lastRealMs == 0L || now - lastRealMs > 60_000) lastRealMs = now
        looper.idleFor(Duration.ofMillis(now - lastRealMs))
        lastRealMs = now
        // Each test gets a new application: the services of the one before are gone with it.
        if (app !== RuntimeEnvironment.getApplication()) services.clear()
        app = RuntimeEnvironment.getApplication()
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create().get() }
            service.onStartCommand(intent, 0, 1)
            looper.idle()
        }
        // A service that stopped itself is destroyed; the next start creates a new one.
        services.values.removeAll { service -> shadowOf(service).isStoppedBySelf.also { if (it) service.onDestroy() } }
    }
}
