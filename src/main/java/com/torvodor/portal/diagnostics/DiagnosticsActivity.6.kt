package com.torvodor.portal.diagnostics

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.torvodor.portal.R
import java.util.concurrent.ExecutorService

class DiagnosticsActivity : AppCompatActivity() {

    private val workerExecutor: ExecutorService = AppCoroutineScope.createExecutor()

    private lateinit var engine: NetworkDiagnosticEngine
    private lateinit var advancedTools: AdvancedNetworkTools

    private var currentConfig: DiagnosticConfig? = null
    private var activeServers: List<SpeedServer>? = null
    private var publicIspInfo: PublicIspInfo? = null
    private var reachablePublicPingHost: String = ""
    private var lastDeviceCount: Int? = null

    /**
     * Insertion-ordered, so rows iterate in the order they were added; looked up by key, e.g.
     * "public_ip".
     */
    private val pingRows = linkedMapOf<String, PingRowHolder>()

    private lateinit var btnGrantLocation: MaterialButton
    private lateinit var tvPathIspIp: TextView

    // ── Nav + tabs ──
    private lateinit var tabHome: View
    private lateinit var tabWifi: View
    private lateinit var tabNearby: View
    private lateinit var tabTools: View
    private lateinit var navHomeWrap: LinearLayout
    private lateinit var ivTabHome: ImageView
    private lateinit var btnTabHome: TextView
    private lateinit var navWifiWrap: LinearLayout
    private lateinit var ivTabWifi: ImageView
    private lateinit var btnTabWifi: TextView
    private lateinit var navNearbyWrap: LinearLayout
    private lateinit var ivTabNearby: ImageView
    private lateinit var btnTabNearby: TextView
    private lateinit var navToolsWrap: LinearLayout
    private lateinit var ivTabTools: ImageView
    private lateinit var btnTabTools: TextView

    /**
     * Shows only the tab at index and highlights its nav item; an index outside 0..3 hides every
     * tab. The four lists below must stay in the same tab order.
     */
    private fun switchTab(index: Int) {
        val tabs = listOf(tabHome, tabWifi, tabNearby, tabTools)
        val navWraps = listOf(navHomeWrap, navWifiWrap, navNearbyWrap, navToolsWrap)
        val icons = listOf(ivTabHome, ivTabWifi, ivTabNearby, ivTabTools)
        val labels = listOf(btnTabHome, btnTabWifi, btnTabNearby, btnTabTools)
        val accentColor = ContextCompat.getColor(this, R.color.diag_accent)
        val mutedColor = ContextCompat.getColor(this, R.color.diag_text_muted)
        tabs.forEachIndexed { i, view ->
            val active = i == index
            view.visibility = if (active) View.VISIBLE else View.GONE
            if (active) {
                navWraps[i].setBackgroundResource(R.drawable.bg_nav_pill)
                icons[i].setColorFilter(accentColor)
                labels[i].visibility = View.VISIBLE
            } else {
                navWraps[i].background = null
                icons[i].setColorFilter(mutedColor)
                labels[i].visibility = View.GONE
            }
        }
    }

    // ── Router inputs ──
    private lateinit var spRouterSize: Spinner
    private lateinit var spRouterDevices: Spinner
    private lateinit var spRouterUsage: Spinner

    private fun setupRouterSpinners() {
        val sizes = listOf(
            t("ছোট বাসা (< 800 বর্গফুট)", "Small home (< 800 sq ft)"),
            t("মাঝারি বাসা (800–1500 বর্গফুট)", "Medium home (800-1500 sq ft)"),
            t("ব\u09dc ডুপ্লেক্স / অফিস (> 1500 বর্গফুট)", "Large home / office (> 1500 sq ft)")
        )
        val devices = listOf(
            t("1–5টি ডিভাইস", "1-5 devices"),
            t("6–15টি ডিভাইস", "6-15 devices"),
            t("16+ ডিভাইস", "16+ devices")
        )
        val usages = listOf(
            t("সাধারণ ব্রাউজিং ও ভিডিও", "Browsing & HD video"),
            t("অনলাইন গেমিং / 4K স্ট্রিমিং", "Gaming & 4K streaming"),
            t("হেভি অফিস / স্মার্ট হোম", "Heavy office / Smart home")
        )
        // Labels are picked through t(...) when this runs, so they won't follow a later language
        // change until this runs again.
        spRouterSize.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sizes)
        spRouterDevices.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, devices)
        spRouterUsage.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, usages)
    }

    private fun updatePermissionBanner() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // The grant button shows only while fine location is not granted.
        btnGrantLocation.visibility = if (granted) View.GONE else View.VISIBLE
    }

    private fun loadRemoteConfigAndPublicIsp(forceRefresh: Boolean = false) {
        // Both fetches run off the main thread; UI changes are posted back through runOnUiThread.
        workerExecutor.execute {
            val config = engine.fetchConfig()
            val ispInfo = engine.fetchPublicIspInfo(forceRefresh)
            // A failed fetch (null) keeps the previous config, and an empty server list keeps the
            // previous servers instead of clearing them.
            if (config != null) {
                currentConfig = config
                if (config.servers.isNotEmpty()) activeServers = config.servers
            }
            // When the ISP lookup fails, the earlier public IP and ping host stay in place.
            if (ispInfo != null) {
                publicIspInfo = ispInfo
                reachablePublicPingHost = engine.resolveReachablePublicPingHost(ispInfo.publicIp)
            }
            runOnUiThread {
                applyLocalization()
                if (ispInfo != null) {
                    // Fall back to the raw public IP when no reachable ping host was resolved
                    val pingHost = if (reachablePublicPingHost.isBlank()) ispInfo.publicIp else reachablePublicPingHost
                    // Only an existing "public_ip" row is updated; no row is created here.
                    pingRows["public_ip"]?.let { row ->
                        row.host = pingHost
                        row.hostView.text = pingHost
                    }
                    tvPathIspIp.text = pingHost
                }
            }
        }
    }

    // ── Quick device count ──
    private fun autoQuickScanDeviceCount() {
        workerExecutor.execute {
            val wifi = engine.collectWifiSnapshot()
            // Off Wi-Fi the scan is skipped, so lastDeviceCount keeps its last value, or stays
            // null if no scan has finished yet.
            if (!wifi.isWifiConnected) return@execute
            val devices = advancedTools.scanConnectedDevices(wifi.gatewayIp)
            // Only stored here; nothing on screen is refreshed.
            lastDeviceCount = devices.size
        }
    }

    private fun refreshSnapshotOnce() {
        // Unlike the loaders above, this runs on the calling thread.
        val wifi = engine.collectWifiSnapshot()
        val device = engine.collectDeviceHealth()
        renderWifiAndDevice(wifi, device)
    }
}
