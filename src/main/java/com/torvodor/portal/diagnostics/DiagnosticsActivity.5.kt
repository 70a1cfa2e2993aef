package com.torvodor.portal.diagnostics

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.torvodor.portal.R
import java.util.LinkedHashMap

class DiagnosticsActivity : AppCompatActivity() {

    private lateinit var swipeDiagRefresh: SwipeRefreshLayout

    private lateinit var navHomeWrap: LinearLayout
    private lateinit var navWifiWrap: LinearLayout
    private lateinit var navNearbyWrap: LinearLayout
    private lateinit var navToolsWrap: LinearLayout

    private lateinit var btnExportPdf: MaterialButton
    private lateinit var btnSendToIsp: MaterialButton
    private lateinit var btnViewReport: MaterialButton
    private lateinit var btnAddPingHost: android.widget.TextView

    private lateinit var tabNearby: View

    private lateinit var btnScanLan: MaterialButton
    private lateinit var btnScanNearby: MaterialButton

    private lateinit var btnBandAll: MaterialButton
    private lateinit var btnBand24: MaterialButton
    private lateinit var btnBand5: MaterialButton

    private lateinit var etTraceHost: EditText
    private lateinit var btnRunTrace: MaterialButton

    private lateinit var btnRecommendRouter: MaterialButton
    private lateinit var spRouterSize: Spinner
    private lateinit var spRouterDevices: Spinner
    private lateinit var spRouterUsage: Spinner
    private lateinit var tvRouterRecResult: TextView

    /**
     * Keeps rows in insertion order, keyed by id such as "custom".
     */
    private val pingRows = LinkedHashMap<String, PingRowHolder>()
    private var customPingHost: String? = null

    private lateinit var engine: NetworkDiagnosticEngine
    private lateinit var advancedTools: AdvancedNetworkTools
    private var lastNearbyResult: ChannelHealthResult? = null
    /**
     * Stays null until a band button is pressed.
     */
    private var selectedBandFilter: String? = null // "ALL", "2.4", "5"
    private lateinit var btnGrantLocation: MaterialButton
    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        swipeDiagRefresh.setColorSchemeColors(Color.parseColor("#0EA5E9"))
        swipeDiagRefresh.setOnRefreshListener {
            loadRemoteConfigAndPublicIsp(forceRefresh = true)
            refreshSnapshotOnce()
            autoQuickScanDeviceCount()

            // The nearby scan runs only while its tab is showing, so a pull-to-refresh elsewhere
            // doesn't trigger it.
            if (tabNearby.visibility == View.VISIBLE) {
                runNearbyScan()
            }

            // The spinner is cleared after a fixed 900 ms, not when the loads above finish, so it
            // can stop before their results arrive.
            swipeDiagRefresh.postDelayed({
                swipeDiagRefresh.isRefreshing = false
            }, 900)
        }

        findViewById<MaterialButton>(R.id.btnWifiSettings).setOnClickListener {
            // Falls back to the general settings screen when the Wi-Fi settings screen can't be
            // started.
            try {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }

        btnGrantLocation.setOnClickListener {
            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // NEARBY_WIFI_DEVICES is requested only on API 33 and up; older versions get the
            // location permission alone.
            if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            permissionLauncher.launch(perms.toTypedArray())
        }

        findViewById<View>(R.id.nodeRouter).setOnClickListener {
            val gw = engine.collectWifiSnapshot().gatewayIp
            // A blank gateway means there is no router address to open, so only a message is
            // shown.
            if (gw.isBlank()) {
                Toast.makeText(this, t("\u09b0\u09be\u0989\u099f\u09be\u09b0\u09c7\u09b0 Gateway IP \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", "Router Gateway IP not found"), Toast.LENGTH_SHORT).show()
            } else {
                // The router page is opened over plain http. If nothing can handle the intent, the
                // address is shown in a toast instead.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$gw"))) } catch (_: Exception) {
                    Toast.makeText(this, "http://$gw", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnRunFullCheck.setOnClickListener { startFullCheck() }
        btnSendToIsp.setOnClickListener { promptAndSendTicket() }
        btnExportPdf.setOnClickListener { exportAndSharePdf() }
        btnViewReport.setOnClickListener { showReportDrawer() }
        btnAddPingHost.setOnClickListener { promptAddCustomPingHost() }

        // Bottom Navigation Wrappers
        navHomeWrap.setOnClickListener { switchTab(0) }
        navWifiWrap.setOnClickListener { switchTab(1) }
        // Every visit to this tab starts a new nearby scan.
        navNearbyWrap.setOnClickListener {
            switchTab(2)
            runNearbyScan()
        }
        navToolsWrap.setOnClickListener { switchTab(3) }

        // Traceroute shortcut chips
        findViewById<TextView>(R.id.chipTraceGoogle).setOnClickListener {
            etTraceHost.setText("8.8.8.8")
            runTracerouteUi()
        }
        findViewById<TextView>(R.id.chipTraceCf).setOnClickListener {
            etTraceHost.setText("1.1.1.1")
            runTracerouteUi()
        }
        findViewById<TextView>(R.id.chipTraceYt).setOnClickListener {
            etTraceHost.setText("youtube.com")
            runTracerouteUi()
        }

        // Network Maps
        btnScanLan.setOnClickListener { runLanScan() }
        btnScanNearby.setOnClickListener { runNearbyScan() }

        btnBandAll.setOnClickListener { setBandFilter("ALL") }
        btnBand24.setOnClickListener { setBandFilter("2.4") }
        btnBand5.setOnClickListener { setBandFilter("5") }

        // Route trace
        btnRunTrace.setOnClickListener { runTracerouteUi() }

        // Router recommendation
        btnRecommendRouter.setOnClickListener {
            // Spinner positions are passed, not labels, so reordering a spinner's entries changes
            // what is recommended.
            val areaSize = spRouterSize.selectedItemPosition
            val deviceCount = spRouterDevices.selectedItemPosition
            val usage = spRouterUsage.selectedItemPosition
            val (emoji, recommendation) = advancedTools.recommendRouter(areaSize, deviceCount, usage)
            tvRouterRecResult.visibility = View.VISIBLE
            tvRouterRecResult.text = "$emoji\n\n$recommendation"
        }
    }

    private fun promptAddCustomPingHost() {
        val input = EditText(this).apply {
            hint = "youtube.com / 1.1.1.1"
            // customPingHost is null on first use, which leaves the field empty with the hint
            // showing.
            setText(customPingHost)
            setBackgroundResource(R.drawable.bg_input_rounded)
            // Padding values are raw pixels, not dp.
            setPadding(32, 24, 32, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(t("\u0995\u09be\u09b8\u09cd\u099f\u09ae \u09b9\u09cb\u09b8\u09cd\u099f \u09aa\u09bf\u0982 \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8", "Add IP or Hostname"))
            .setView(input)
            .setPositiveButton(t("\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8", "Add")) { _, _ ->
                val host = input.text?.toString()?.trim().orEmpty()
                // Blank input is ignored and the previous custom host is kept.
                if (host.isNotBlank()) {
                    customPingHost = host
                    // The host is saved even when no "custom" row exists; the row is updated and
                    // shown only if it is present.
                    pingRows["custom"]?.let { row ->
                        row.host = host
                        row.titleView.text = host
                        row.hostView.text = host
                        row.container.visibility = View.VISIBLE
                    }
                }
            }
            .setNegativeButton(t("\u09ac\u09be\u09a4\u09bf\u09b2", "Cancel"), null)
            .show()
    }

    private fun setBandFilter(filter: String) {
        selectedBandFilter = filter

        // These values must match the strings passed by the band listeners, or no button is
        // highlighted.
        val buttons = listOf(btnBandAll to "ALL", btnBand24 to "2.4", btnBand5 to "5")
        val activeColor = ColorStateList.valueOf(Color.parseColor("#0EA5E9"))
        val inactiveColor = ColorStateList.valueOf(Color.TRANSPARENT)
        val textInactive = ContextCompat.getColor(this, R.color.diag_text_secondary)

        buttons.forEach { (btn, value) ->
            val active = value == filter
            btn.backgroundTintList = if (active) activeColor else inactiveColor
            btn.setTextColor(if (active) Color.WHITE else textInactive)
        }

        // The cached nearby result is re-rendered under the new filter without rescanning. Before
        // any scan has finished, only the buttons change.
        lastNearbyResult?.let { res ->
            val wifi = engine.collectWifiSnapshot()
            renderNearbyResult(res, wifi, engine.collectDeviceHealth())
        }
    }
}
