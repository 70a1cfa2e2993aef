/*
 * Runs the remote router bridge as a foreground service so it keeps working in the background. An
 * ACTION_START intent records the session in the companion's volatile fields, posts an ongoing
 * notification, starts a countdown and passes the WebSocket URL to RouterBridgeService. That
 * service's callbacks update the shared state and forward events to the single static Listener. A
 * session ends when the timer finishes, when ACTION_STOP arrives (also sent by the notification's
 * Stop button) or when the bridge reports a disconnect. All three paths reach cleanupAndStopSelf,
 * whose isSessionActive check lets its teardown run only once.
 */
package com.torvodor.portal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Foreground Service for Remote Router Management.
 *
 * Keeps the router bridge, its session timer and connection running
 * while the app is in the background.
 */
class RouterBridgeForegroundService : Service() {

    /**
     * The timer path ends with onSessionExpired, while other endings call onDisconnected with a
     * localized reason.
     */
    interface Listener {
        fun onStatusChanged(status: String)
        fun onConnected(routerIp: String)
        fun onDisconnected(reason: String)
        fun onError(error: String)
        fun onRequestProxied(count: Int)
        fun onTimerTick(formatted: String, remainingSeconds: Long)
        fun onSessionExpired()
    }

    companion object {
        const val ACTION_START = "com.torvodor.portal.action.START_BRIDGE"
        const val ACTION_STOP = "com.torvodor.portal.action.STOP_BRIDGE"
        
        const val EXTRA_WS_URL = "ws_url"
        const val EXTRA_ROUTER_IP = "router_ip"
        const val EXTRA_SESSION_TOKEN = "session_token"
        const val EXTRA_DURATION_SECONDS = "duration_seconds"
        
        /**
         * startForeground and updateNotification both use this ID, so each update replaces the
         * foreground notification instead of adding a new one.
         */
        private const val NOTIF_ID = 4021
        private const val CHANNEL_ID = "router_bridge_channel"

        /**
         * Volatile static session state, readable from other components.
         */
        @Volatile
        var isSessionActive = false
        
        @Volatile
        var currentSessionToken: String? = null
        
        @Volatile
        var currentRouterIp = "192.168.0.1"
        
        @Volatile
        var currentStatusText = ""
        
        /**
         * This value appears in the first notification until the first tick or onFinish overwrites
         * it.
         */
        @Volatile
        var currentRemainingFormatted = "20:00"
        
        @Volatile
        var currentRequestCount = 0

        /**
         * Holds one listener at a time: a new call to setListener replaces the previous one, and
         * passing null detaches it.
         */
        private var listener: Listener? = null
        
        fun setListener(l: Listener?) {
            listener = l
        }
    }

    private var bridgeService: RouterBridgeService? = null
    private var sessionTimer: CountDownTimer? = null
    /**
     * -1 is a sentinel meaning no notification has been posted yet for the current countdown.
     */
    private var lastNotifUpdateSec = -1L

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        bridgeService = RouterBridgeService(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the system may pass a null intent; neither branch matches, so
        // nothing starts.
        when (intent?.action) {
            ACTION_START -> {
                // Without a URL the service returns before calling startForeground or touching
                // session state.
                val wsUrl = intent.getStringExtra(EXTRA_WS_URL) ?: return START_NOT_STICKY
                val routerIp = intent.getStringExtra(EXTRA_ROUTER_IP) ?: "192.168.0.1"
                val sessionToken = intent.getStringExtra(EXTRA_SESSION_TOKEN)
                // Defaults to 1200 seconds when the caller gives no duration.
                val durationSeconds = intent.getLongExtra(EXTRA_DURATION_SECONDS, 20 * 60L)
                
                startForegroundBridge(wsUrl, routerIp, sessionToken, durationSeconds)
            }
            ACTION_STOP -> {
                // Passing false makes cleanup report onDisconnected with the user-stop reason
                // rather than onSessionExpired.
                stopBridgeAndNotifyBackend(false)
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    /**
     * The session state is set before the notification is built and before the bridge starts.
     * Cleanup and updateNotification both check isSessionActive and do nothing while it is false.
     */
    private fun startForegroundBridge(wsUrl: String, routerIp: String, token: String?, durationSeconds: Long) {
        // Mark session state globally
        currentRouterIp = routerIp
        currentSessionToken = token
        currentRequestCount = 0
        isSessionActive = true
        currentStatusText = AppLocale.wrap(this).getString(R.string.router_bridge_status_connecting)

        // Start notification / foreground status
        val notif = buildNotification(currentRemainingFormatted, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q onward, the foreground service type is passed together with the
            // notification.
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // Start timer
        startCountdown(durationSeconds)

        // Start WSS bridge
        bridgeService?.start(wsUrl, routerIp, durationSeconds, object : RouterBridgeService.Callback {
            override fun onStatusChanged(status: String) {
                currentStatusText = status
                listener?.onStatusChanged(status)
            }

            override fun onConnected(ip: String) {
                currentRouterIp = ip
                currentStatusText = AppLocale.wrap(this@RouterBridgeForegroundService).getString(R.string.router_bridge_status_connected)
                listener?.onConnected(ip)
            }

            // Only local teardown runs on this path: the end-session request is not sent and
            // bridgeService.stop is not called.
            override fun onDisconnected(reason: String) {
                cleanupAndStopSelf(reason, false)
            }

            override fun onError(error: String) {
                val errPrefix = AppLocale.t(this@RouterBridgeForegroundService, "ত্রুটি", "Error")
                currentStatusText = "$errPrefix: $error"
                listener?.onError(error)
            }

            override fun onRequestProxied(count: Int) {
                currentRequestCount = count
                listener?.onRequestProxied(count)
                // The notification is refreshed at once for each proxied request, outside the
                // five-second throttle that timer ticks use.
                updateNotification(currentRemainingFormatted, count)
            }
        })
    }

    private fun startCountdown(durationSeconds: Long) {
        // The old timer is cancelled so that a repeated ACTION_START does not leave two timers
        // running.
        sessionTimer?.cancel()
        lastNotifUpdateSec = -1L

        sessionTimer = object : CountDownTimer(durationSeconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the value. For example, 1199600 ms becomes 1199 s, which
                // formats as 19:59.
                val totalSec = millisUntilFinished / 1000
                val m = totalSec / 60
                val s = totalSec % 60
                val formatted = String.format(Locale.US, "%02d:%02d", m, s)
                currentRemainingFormatted = formatted
                
                listener?.onTimerTick(formatted, totalSec)
                
                // Throttle notification updates to once every 5 seconds
                if (lastNotifUpdateSec == -1L || Math.abs(lastNotifUpdateSec - totalSec) >= 5) {
                    lastNotifUpdateSec = totalSec
                    updateNotification(formatted, currentRequestCount)
                }
            }

            override fun onFinish() {
                currentRemainingFormatted = "00:00"
                listener?.onTimerTick("00:00", 0)
                // Passing true marks the ending as an expiry, so listeners get onSessionExpired.
                stopBridgeAndNotifyBackend(true)
            }
        }.start()
    }

    private fun stopBridgeAndNotifyBackend(isExpired: Boolean) {
        // The token is read before cleanup sets currentSessionToken to null, so the background
        // thread still has it.
        val token = currentSessionToken
        // Asynchronously notify backend
        if (!token.isNullOrEmpty()) {
            // The request runs on its own thread and is fire-and-forget. Failures are ignored, and
            // the service stops without waiting for a reply.
            Thread {
                var conn: HttpURLConnection? = null
                try {
                    val urlObj = URL("https://portal.example/api/remote-router/end-session")
                    conn = urlObj.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.doOutput = true
                    
                    val payload = JSONObject().put("session_token", token)
                    OutputStreamWriter(conn.outputStream).use { writer ->
                        writer.write(payload.toString())
                    }
                    
                    // Reading responseCode makes the request complete and waits for the reply. The
                    // code itself is discarded.
                    conn.responseCode
                } catch (ignored: Exception) {
                } finally {
                    conn?.disconnect()
                }
            }.start()
        }

        val disconnectReason = if (isExpired) {
            AppLocale.t(this, "\u09e8\u09e6 \u09ae\u09bf\u09a8\u09bf\u099f\u09c7\u09b0 \u09b8\u09ae\u09df\u09b8\u09c0\u09ae\u09be \u09b6\u09c7\u09b7 \u09b9\u09df\u09c7\u099b\u09c7", "20-minute session limit reached")
        } else {
            AppLocale.t(this, "ব্যবহারকারী সেশন বন্ধ করেছেন", "Session stopped by user")
        }

        // If stopping the bridge leads to an onDisconnected callback, the guard in
        // cleanupAndStopSelf makes that second call return early.
        bridgeService?.stop()
        cleanupAndStopSelf(disconnectReason, isExpired)
    }

    private fun cleanupAndStopSelf(reason: String, isExpired: Boolean) {
        // This guard makes teardown idempotent across the timer, stop and disconnect paths.
        if (!isSessionActive) return
        isSessionActive = false
        sessionTimer?.cancel()
        sessionTimer = null
        
        currentSessionToken = null
        
        if (isExpired) {
            listener?.onSessionExpired()
        } else {
            listener?.onDisconnected(reason)
        }
        
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on Android O and later. Earlier versions ignore
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Remote Router Bridge"
            val descriptionText = "Keeps remote router support active in background"
            // Low importance posts the notification without sound, which suits updates every few
            // seconds.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(remaining: String, requests: Int): Notification {
        // Open the bridge activity when clicking notification
        val intent = Intent(this, RouterBridgeActivity::class.java).apply {
            // These flags reuse an existing bridge activity at the top of the stack instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the activity and stop PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT replaces any earlier intent with the same code.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Intent to stop the bridge directly from the notification
        val stopIntent = Intent(this, RouterBridgeForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val title = AppLocale.t(this, "রিমোট রাউটার সাপোর্ট চালু আছে", "Remote Router Support Active")
        val content = AppLocale.t(
            this, 
            "\u09ac\u09be\u0995\u09bf \u09b8\u09ae\u09df: $remaining \u2022 \u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f: $requests", 
            "Time left: $remaining • Requests: $requests"
        )
        val stopText = AppLocale.t(this, "বন্ধ করুন", "Stop")

        // The notification is ongoing so it cannot be swiped away during the session, and
        // setOnlyAlertOnce stops the frequent updates from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .addAction(0, stopText, stopPendingIntent)
            .build()
    }

    private fun updateNotification(remaining: String, requests: Int) {
        // This check keeps late ticks or request callbacks from posting the notification again
        // after cleanup has removed it.
        if (!isSessionActive) return
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIF_ID, buildNotification(remaining, requests))
        } catch (ignored: Exception) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If the service is destroyed while a session is active, the bridge is stopped here. No
     * listener callback fires, no end-session request is sent and the token is not cleared.
     */
    override fun onDestroy() {
        sessionTimer?.cancel()
        if (isSessionActive) {
            isSessionActive = false
            bridgeService?.stop()
        }
        super.onDestroy()
    }
}
