package com.torvodor.portal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RouterBridgeActivity : AppCompatActivity() {

    companion object {
        const val BASE_API_URL = "https://portal-api.example"
        private const val REQ_NOTIF = 1009
    }

    private lateinit var tvRouterIp: TextView
    private lateinit var tvStatus: TextView
    private lateinit var bridgeProgressBar: ProgressBar
    private lateinit var layoutOtpSection: View
    private lateinit var etOtp: TextInputEditText
    private lateinit var btnAllow: MaterialButton
    private lateinit var layoutActiveSection: View
    private lateinit var tvTimer: TextView
    private lateinit var tvRequestCount: TextView
    private lateinit var btnStop: MaterialButton

    private var currentRouterIp = "192.168.0.1"
    private var isConnected = false

    override fun attachBaseContext(newBase: Context) {
        // The locale is wrapped before any resources are resolved, so getString and the layout
        // follow the app language.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_router_bridge)

        applyWindowTheme()
        initViews()

        requestNotificationPermissionIfNeeded()

        val service = RouterBridgeService(this)
        currentRouterIp = service.detectGatewayIp()
        tvRouterIp.text = currentRouterIp

        // A live session takes priority, and any OTP in the launch intent is ignored.
        if (RouterBridgeForegroundService.isSessionActive) {
            restoreActiveSessionUi()
        } else {
            // Auto-verify if an OTP was passed in the launch intent.
            val seedOtp = intent?.getStringExtra("otp")?.trim().orEmpty()
            if (seedOtp.isNotEmpty()) {
                etOtp.setText(seedOtp)
                // Only an exactly 6-character code is submitted automatically. Any other length
                // stays in the field for the user to correct, and Allow applies the same check.
                if (seedOtp.length == 6) verifyOtpAndStartBridge(seedOtp)
            }
        }

        setupListeners()
        setupBackHandler()
    }

    override fun onResume() {
        super.onResume()
        attachServiceListener()
        // The session may have started or ended while this screen was paused, and onDestroy clears
        // the listener. Both the listener and the UI are therefore refreshed on every resume.
        if (RouterBridgeForegroundService.isSessionActive) {
            restoreActiveSessionUi()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIF
            )
        }
    }

    private fun restoreActiveSessionUi() {
        isConnected = true
        layoutOtpSection.visibility = View.GONE
        layoutActiveSection.visibility = View.VISIBLE
        tvRouterIp.text = RouterBridgeForegroundService.currentRouterIp
        tvTimer.text = RouterBridgeForegroundService.currentRemainingFormatted
        tvRequestCount.text = RouterBridgeForegroundService.currentRequestCount.toString()
        // Falls back to the connected label when the service has no status text yet.
        tvStatus.text = RouterBridgeForegroundService.currentStatusText
            .ifEmpty { getString(R.string.router_bridge_status_connected) }
    }

    private fun attachServiceListener() {
        // The service holds a single listener, so this replaces any earlier one. Callbacks may
        // arrive off the main thread, so each one hops to the UI thread.
        RouterBridgeForegroundService.setListener(object : RouterBridgeForegroundService.Listener {
            override fun onStatusChanged(status: String) {
                runOnUiThread { tvStatus.text = status }
            }

            override fun onConnected(routerIp: String) {
                runOnUiThread {
                    tvStatus.text = getString(R.string.router_bridge_status_connected)
                    tvRouterIp.text = routerIp
                }
            }

            override fun onDisconnected(reason: String) {
                runOnUiThread { onBridgeTerminated(reason) }
            }

            override fun onError(error: String) {
                runOnUiThread {
                    tvStatus.text = AppLocale.t(this@RouterBridgeActivity, "ত্রুটি", "Error") + ": $error"
                }
            }

            override fun onRequestProxied(count: Int) {
                runOnUiThread { tvRequestCount.text = count.toString() }
            }

            override fun onTimerTick(formatted: String, remainingSeconds: Long) {
                runOnUiThread { tvTimer.text = formatted }
            }

            override fun onSessionExpired() {
                runOnUiThread {
                    val ctx = this@RouterBridgeActivity
                    val msg = AppLocale.t(ctx, "২০ মিনিটের সময়সীমা পার হয়েছে", "20-minute session limit reached")
                    onBridgeTerminated(msg)
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun applyWindowTheme() {
        val bg = Color.parseColor("#030712")
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False means light icons, which stay readable on the dark bar colour.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { handleBackAction() }

        tvRouterIp = findViewById(R.id.tvRouterIp)
        tvStatus = findViewById(R.id.tvStatus)
        bridgeProgressBar = findViewById(R.id.bridgeProgressBar)

        layoutOtpSection = findViewById(R.id.layoutOtpSection)
        etOtp = findViewById(R.id.etOtp)
        btnAllow = findViewById(R.id.btnAllow)

        layoutActiveSection = findViewById(R.id.layoutActiveSection)
        tvTimer = findViewById(R.id.tvTimer)
        tvRequestCount = findViewById(R.id.tvRequestCount)
        btnStop = findViewById(R.id.btnStop)
    }

    private fun setupListeners() {
        btnAllow.setOnClickListener {
            val otp = etOtp.text?.toString()?.trim().orEmpty()
            if (otp.length != 6) {
                Toast.makeText(
                    this,
                    AppLocale.t(
                        this,
                        "অনুগ্রহ করে ৬-সংখ্যার সঠিক ওটিপি কোড লিখুন",
                        "Please enter a valid 6-digit OTP code"
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            verifyOtpAndStartBridge(otp)
        }

        btnStop.setOnClickListener {
            stopBridgeSession()
        }
    }

    private fun setupBackHandler() {
        // An always-enabled callback routes system back and the toolbar back button through the
        // same dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackAction()
            }
        })
    }

    /**
     * On back action: if a session is active, ask whether to keep it running
     * in the background or stop it now.
     */
    private fun handleBackAction() {
        // Finishes directly only when neither the local flag nor the service reports a session.
        if (!isConnected && !RouterBridgeForegroundService.isSessionActive) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(AppLocale.t(this, "ব্যাকগ্রাউন্ডে চালু রাখবেন?", "Keep running in background?"))
            .setMessage(
                AppLocale.t(
                    this,
                    "সেশনটি ব্যাকগ্রাউন্ডে চালু থাকবে (২০ মিনিট পর্যন্ত)। আপনি চাইলে এখনই বন্ধ করতে পারেন।",
                    "The session will stay active in the background (up to 20 minutes). You can also stop it now."
                )
            )
            .setPositiveButton(
                AppLocale.t(this, "ব্যাকগ্রাউন্ডে চালু রাখুন", "Keep Running")
            ) { _, _ -> finish() }
            .setNegativeButton(
                AppLocale.t(this, "সেশন বন্ধ করুন", "Stop Session")
            ) { _, _ ->
                stopBridgeSession()
                finish()
            }
            .show()
    }

    private fun verifyOtpAndStartBridge(otp: String) {
        // Allow stays disabled while a request is in flight, so repeated taps cannot send parallel
        // verifications. Both the response path and the exception path turn it back on.
        btnAllow.isEnabled = false
        bridgeProgressBar.visibility = View.VISIBLE
        tvStatus.text = getString(R.string.router_bridge_status_connecting)

        // Network I/O cannot run on the main thread, so the request runs on a plain thread and
        // every view update goes back through runOnUiThread.
        Thread {
            try {
                val url = URL("$BASE_API_URL/api/remote-router/verify-otp")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                }
                val payload = JSONObject().apply {
                    put("otp", otp)
                    put("router_ip", currentRouterIp)
                }
                OutputStreamWriter(conn.outputStream).use { out -> out.write(payload.toString()) }

                val code = conn.responseCode
                // Only 2xx codes have a readable inputStream. Other codes use errorStream, which
                // may be null and then gives an empty body.
                val responseText = if (code in 200..299) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }

                runOnUiThread {
                    btnAllow.isEnabled = true
                    bridgeProgressBar.visibility = View.GONE

                    // Only 200 counts as verified. Any other code, including other 2xx codes,
                    // shows the server's message or the generic invalid-OTP text.
                    if (code == 200) {
                        val json = JSONObject(responseText)
                        // ws_url must be present. session_token falls back to an empty string, and
                        // max_duration falls back to 1200 s, which is 20 minutes.
                        val wsUrl = json.getString("ws_url")
                        val sessionToken = json.optString("session_token")
                        val maxDuration = json.optLong("max_duration", 1200L)
                        onOtpVerified(wsUrl, sessionToken, maxDuration)
                    } else {
                        // Falls back to the generic text when the body is not JSON, has no
                        // message, or the message is empty.
                        val msg = try {
                            JSONObject(responseText).optString("message").ifEmpty { null }
                        } catch (_: Exception) { null }
                            ?: AppLocale.t(this, "ওটিপি কোডটি সঠিক নয়", "Invalid OTP code")
                        tvStatus.text = msg
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnAllow.isEnabled = true
                    bridgeProgressBar.visibility = View.GONE
                    val ctx = this@RouterBridgeActivity
                    tvStatus.text = AppLocale.t(ctx, "সার্ভারের সাথে যোগাযোগ করা যায়নি", "Unable to reach server")
                    Toast.makeText(
                        ctx,
                        AppLocale.t(ctx, "নেটওয়ার্ক এরর", "Network error") + ": ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }

    private fun onOtpVerified(wsUrl: String, sessionToken: String, maxDurationSeconds: Long) {
        isConnected = true
        layoutOtpSection.visibility = View.GONE
        layoutActiveSection.visibility = View.VISIBLE

        tvStatus.text = getString(R.string.router_bridge_status_connected)
        // The listener is attached before the service starts, so early status callbacks already
        // reach this screen.
        attachServiceListener()

        val intent = Intent(this, RouterBridgeForegroundService::class.java).apply {
            action = RouterBridgeForegroundService.ACTION_START
            putExtra(RouterBridgeForegroundService.EXTRA_WS_URL, wsUrl)
            putExtra(RouterBridgeForegroundService.EXTRA_ROUTER_IP, currentRouterIp)
            putExtra(RouterBridgeForegroundService.EXTRA_SESSION_TOKEN, sessionToken)
            putExtra(RouterBridgeForegroundService.EXTRA_DURATION_SECONDS, maxDurationSeconds)
        }
        // On Android O and later, this requires the service to go foreground soon after it starts.
        // Earlier versions fall back to a plain startService.
        ContextCompat.startForegroundService(this, intent)
    }

    /** User explicitly stopped via the Stop button or the back-dialog. */
    private fun stopBridgeSession() {
        isConnected = false
        val intent = Intent(this, RouterBridgeForegroundService::class.java).apply {
            action = RouterBridgeForegroundService.ACTION_STOP
        }
        // The UI resets at once rather than waiting for a disconnect callback from the service.
        startService(intent)

        layoutActiveSection.visibility = View.GONE
        layoutOtpSection.visibility = View.VISIBLE
        etOtp.text?.clear()
        tvStatus.text = getString(R.string.router_bridge_status_disconnected)
    }

    /**
     * Service ended on its own (disconnect, timer expiry).
     * Do NOT stop the service — just revert the UI to the OTP screen.
     */
    private fun onBridgeTerminated(reason: String) {
        // Unlike stopBridgeSession, this sends nothing to the service and only resets the screen.
        isConnected = false
        layoutActiveSection.visibility = View.GONE
        layoutOtpSection.visibility = View.VISIBLE
        tvStatus.text = AppLocale.t(this, "সংযোগ সমাপ্ত", "Session ended") + ": $reason"
    }

    override fun onDestroy() {
        // Unhook the UI listener only; the service keeps running.
        RouterBridgeForegroundService.setListener(null)
        super.onDestroy()
    }
}
