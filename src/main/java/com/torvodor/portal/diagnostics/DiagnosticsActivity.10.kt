package com.torvodor.portal.diagnostics

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.torvodor.portal.R

/*
 * This file shows one part of the DiagnosticsActivity class. This part covers
 * drawing the verdict panel, the connected-device scan on the local network,
 * and the nearby Wi-Fi channel scan, along with the views they update.
 *
 * Members used here but declared in other parts of the class:
 *   private fun t(bn: String, en: String): String
 *   private fun renderNearbyResult(res: ChannelHealthResult, wifi: WifiSnapshot, device: DeviceHealth)
 */
class DiagnosticsActivity : AppCompatActivity() {

    /**
     * A single worker thread means LAN and nearby scans never overlap; a second request waits
     * until the first finishes.
     */
    private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var engine: NetworkDiagnosticEngine
    private lateinit var advancedTools: AdvancedNetworkTools

    // UI Components
    private lateinit var layoutVerdict: View
    private lateinit var tvVerdictTag: TextView
    private lateinit var tvVerdictTitle: TextView
    private lateinit var tvVerdictDesc: TextView
    private lateinit var layoutSpeedComparison: View
    private lateinit var tvVerdictWifiSpeed: TextView
    private lateinit var tvVerdictWifiSpeedSub: TextView
    private lateinit var tvVerdictNetSpeed: TextView
    private lateinit var tvVerdictNetSpeedSub: TextView
    private lateinit var layoutIssuesList: LinearLayout
    private lateinit var layoutLanDevices: LinearLayout
    private lateinit var btnScanLan: MaterialButton
    private lateinit var tvLanScanStatus: TextView
    private lateinit var tvLanCountTitle: TextView
    private lateinit var layoutNearbyList: LinearLayout
    private lateinit var btnScanNearby: MaterialButton
    private lateinit var tvChannelAdvice: TextView
    
    // Cache for results
    private var lastDeviceCount: Int? = null
    private var lastNearbyResult: ChannelHealthResult? = null

    /**
     * A null report hides the speed comparison grid, but the tag, title, description and issues
     * are still drawn.
     */
    private fun renderVerdict(verdict: DiagnosticVerdict, report: FullDiagnosticReport?) {
        layoutVerdict.visibility = View.VISIBLE
        tvVerdictTag.text = verdict.tag
        tvVerdictTag.setBackgroundColor(
            android.graphics.Color.parseColor(
                when (verdict.tag) {
                    "AT HOME" -> "#D97706"
                    "ISP" -> "#DC2626"
                    else -> "#16A34A"
                }
            )
        )
        tvVerdictTitle.text = verdict.titleBn
        tvVerdictDesc.text = verdict.explanationBn

        // Render comparison grids
        if (report != null) {
            layoutSpeedComparison.visibility = View.VISIBLE
            val rs = report.wifiRouterSpeed
            // Router speed is shown only if an estimate exists and Wi-Fi is still connected, so a
            // stale estimate is not shown after disconnecting.
            if (rs != null && report.wifi.isWifiConnected) {
                tvVerdictWifiSpeed.text = "~" + rs.estimatedRealMbps + " Mbps"
                tvVerdictWifiSpeedSub.text = rs.bandLabel + " • Link " + rs.phyLinkMbps + " Mbps • " + rs.gatewayPingMs + " ms"
            } else {
                tvVerdictWifiSpeed.text = t("বিচ্ছিন্ন", "Disconnected")
                tvVerdictWifiSpeedSub.text = t("Wi-Fi সংযুক্ত নয়", "Not on Wi-Fi")
            }

            val st = report.speedTest
            if (st != null) {
                tvVerdictNetSpeed.text = "↓ " + st.downloadMbps + " Mbps"
                tvVerdictNetSpeedSub.text = "↑ " + st.uploadMbps + " Mbps • Ping " + st.pingMs + " ms"
            } else {
                tvVerdictNetSpeed.text = "—"
                tvVerdictNetSpeedSub.text = ""
            }
        } else {
            layoutSpeedComparison.visibility = View.GONE
        }

        // Cleared first so a repeated verdict does not stack its issues under the previous ones.
        layoutIssuesList.removeAllViews()
        val colorSecondary = ContextCompat.getColor(this, R.color.diag_text_secondary)
        for (i in verdict.issues) {
            val tv = TextView(this)
            tv.text = "• [" + i.tag + "] " + i.titleBn + "\n   " + t("সমাধান", "Fix") + ": " + i.fixTipBn
            tv.textSize = 12f
            tv.setTextColor(colorSecondary)
            // These padding values are raw pixels, not dp.
            tv.setPadding(0, 6, 0, 6)
            layoutIssuesList.addView(tv)
        }
    }

    private fun runLanScan() {
        // The button stays disabled until the results are posted back, so taps cannot queue extra
        // scans behind the running one.
        btnScanLan.isEnabled = false
        tvLanScanStatus.text = t("সাবনেট স্ক্যান করা হচ্ছে (2–3 সেকেন্ড)...", "Scanning subnet (2-3s)...")
        layoutLanDevices.removeAllViews()

        workerExecutor.execute {
            // A fresh snapshot is taken on each scan so the gateway address matches the network
            // joined right now.
            val wifi: WifiSnapshot = engine.collectWifiSnapshot()
            val devices: List<LanDevice> = advancedTools.scanConnectedDevices(wifi.gatewayIp)
            
            // This is written on the worker thread, before the UI update is posted.
            lastDeviceCount = devices.size

            // Views may only be touched on the main thread, so all rendering waits for this
            // callback.
            runOnUiThread {
                btnScanLan.isEnabled = true
                tvLanCountTitle.text = t("সংযুক্ত ডিভাইস (" + devices.size + "টি)", "Connected devices (" + devices.size + ")")
                
                if (devices.isEmpty()) {
                    tvLanScanStatus.text = t("কোনো ডিভাইস পাওয়া যায়নি।", "No devices found.")
                } else {
                    tvLanScanStatus.text = t("মোট " + devices.size + "টি সক্রিয় ডিভাইস পাওয়া গেছে:", "Found " + devices.size + " active devices:")
                    val ctx = this@DiagnosticsActivity
                    val colorPrimary = ContextCompat.getColor(ctx, R.color.diag_text_primary)
                    val colorAccent = ContextCompat.getColor(ctx, R.color.diag_accent)

                    for (d in devices) {
                        val tv = TextView(ctx)
                        tv.text = "• " + d.ip + "  —  " + d.hostname + " (" + d.rttMs + " ms)"
                        tv.textSize = 12f
                        tv.setTextColor(if (d.isRouter) colorAccent else colorPrimary)
                        tv.setPadding(0, 6, 0, 6)
                        layoutLanDevices.addView(tv)
                    }
                }
            }
        }
    }

    private fun runNearbyScan() {
        btnScanNearby.isEnabled = false
        tvChannelAdvice.text = t("আশেপাশের Wi-Fi ও চ্যানেল স্ক্যান করা হচ্ছে...", "Scanning nearby Wi-Fi & channels...")
        layoutNearbyList.removeAllViews()

        workerExecutor.execute {
            // Both snapshots are read here, on the worker thread, so the main thread is not
            // blocked while they are collected.
            val wifi = engine.collectWifiSnapshot()
            val dh = engine.collectDeviceHealth()
            val result = advancedTools.analyzeNearbyChannels(wifi.frequencyMhz, wifi.bssid)
            
            // This is stored before rendering, so the cached result matches what is about to be
            // drawn.
            lastNearbyResult = result

            runOnUiThread {
                btnScanNearby.isEnabled = true
                renderNearbyResult(result, wifi, dh)
            }
        }
    }
}
