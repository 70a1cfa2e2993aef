package com.torvodor.portal.diagnostics

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.torvodor.portal.R

class DiagnosticsActivity : AppCompatActivity() {

    // ── State and UI references ──────────────────────────────────────────────
    private var publicIspInfo: PublicIspInfo? = null
    /**
     * Blank here means no reachable public host, which makes the network details card fall back to
     * publicIspInfo.
     */
    private var reachablePublicPingHost: String = ""
    private lateinit var advancedTools: AdvancedNetworkTools

    private lateinit var tvTopSsid: TextView
    private lateinit var tvBatteryWarning: TextView

    // Network path.
    private lateinit var tvPathRouterIp: TextView
    private lateinit var tvPathPhoneIp: TextView
    private lateinit var tvPathPhone: TextView

    // Metric cards.
    private lateinit var tvMetricSignal: TextView
    private lateinit var tvMetricSignalSub: TextView
    private lateinit var tvMetricLink: TextView
    private lateinit var tvMetricLinkSub: TextView
    private lateinit var tvMetricChannel: TextView
    private lateinit var tvMetricChannelSub: TextView
    private lateinit var tvMetricPhone: TextView
    private lateinit var tvMetricPhoneSub: TextView

    // Graph value labels.
    private lateinit var tvGraphSignalVal: TextView
    private lateinit var tvGraphThroughputVal: TextView
    private lateinit var tvHomeGraphSignalVal: TextView
    private lateinit var tvHomeGraphThroughputVal: TextView

    // Detail text blocks.
    private lateinit var tvWifiDistance: TextView
    private lateinit var wifiRadarView: WifiRadarView
    private lateinit var tvWifiDetails: TextView
    private lateinit var tvHomeWifiDetails: TextView

    // Sparkline tiles.
    private lateinit var graphWifiSignal: SparklineView
    private lateinit var graphHomeWifiSignal: SparklineView
    private lateinit var graphWifiThroughput: SparklineView
    private lateinit var graphHomeWifiThroughput: SparklineView

    // ── Live telemetry refresh ────────────────────────────────────────────────

    /**
     * Applies one WiFi + device snapshot pair to every live telemetry view.
     */
    private fun renderWifiAndDevice(wifi: WifiSnapshot, device: DeviceHealth) {
        tvTopSsid.text = if (wifi.isWifiConnected) wifi.ssid
            else t("Wi-Fi সংযুক্ত নয়", "Wi-Fi Disconnected")

        // Show battery warning when OS battery saver is active or level is low.
        tvBatteryWarning.visibility =
            if (device.isBatterySaver || device.batteryPct <= 15) View.VISIBLE else View.GONE

        // ── Network path card ──────────────────────────────────────────────
        tvPathRouterIp.text = if (wifi.gatewayIp.isNotBlank()) wifi.gatewayIp else "—"
        // A blank local IP is shown as "—".
        tvPathPhoneIp.text  = wifi.localIp.ifBlank { "—" }
        tvPathPhone.text    = if (wifi.isWifiConnected) "${wifi.rssiDbm} dBm"
            else t("অফলাইন", "Offline")

        // ── Metric cards ───────────────────────────────────────────────────
        tvMetricSignal.text = if (wifi.isWifiConnected) "${wifi.rssiDbm} dBm" else "N/A"
        // Colour-code signal quality: green ≥ -67 dBm, amber -68…-75, red < -75.
        val (sigColor, sigQuality) = when {
            !wifi.isWifiConnected -> "#DC2626" to t("বিচ্ছিন্ন", "offline")
            wifi.rssiDbm >= -55   -> "#16A34A" to t("চমৎকার",  "excellent")
            wifi.rssiDbm >= -67   -> "#16A34A" to t("ভালো",     "good")
            wifi.rssiDbm >= -75   -> "#D97706" to t("মাঝারি",   "fair")
            else                  -> "#DC2626" to t("দুর্বল",   "weak")
        }
        tvMetricSignal.setTextColor(Color.parseColor(sigColor))
        tvMetricSignalSub.text = sigQuality

        val bandLabel = when {
            // Any frequency of 5000 MHz or more is labelled "5 GHz", and any other positive value
            // is labelled "2.4 GHz". Zero or negative means unknown.
            wifi.frequencyMhz >= 5000 -> "5 GHz"
            wifi.frequencyMhz > 0     -> "2.4 GHz"
            else                      -> "—"
        }
        tvMetricLink.text = if (wifi.isWifiConnected) "${wifi.linkSpeedMbps} Mbps" else "N/A"
        tvMetricLinkSub.text = if (wifi.isWifiConnected)
            "$bandLabel · ${wifi.wifiStandardLabel}" else "—"

        // Bluetooth state shown as supplemental info in the channel metric.
        val btLabel = if (device.isBluetoothOn) "BT ON" else "BT OFF"
        // The Bluetooth state appears only while Wi-Fi is connected, since the whole card reads
        // "N/A" otherwise.
        tvMetricChannel.text = if (wifi.isWifiConnected) "Ch ${wifi.channel} · $btLabel" else "N/A"
        tvMetricChannelSub.text = if (wifi.isWifiConnected) {
            if (wifi.nearbyOnSameChannel > 0)
                t("${wifi.nearbyOnSameChannel}টি আশেপাশে", "${wifi.nearbyOnSameChannel} overlapping")
            else
                t("চ্যানেল ফাঁকা", "clear channel")
        } else "—"

        // RAM gauge on metric card — red if RAM heavily pressured or device is hot.
        tvMetricPhone.text = "${device.ramUsedPct}% RAM"
        // Either condition alone turns the text red. The thermal check is an exact string match on
        // "Hot".
        val ramColor = when {
            device.ramUsedPct >= 90 -> Color.parseColor("#DC2626")
            device.thermalStatusLabel == "Hot" -> Color.parseColor("#DC2626")
            else -> ContextCompat.getColor(this, R.color.diag_text_primary)
        }
        tvMetricPhone.setTextColor(ramColor)
        tvMetricPhoneSub.text = "${device.freeRamMb} MB ${t("খালি", "free")}"

        // ── WiFi radar view ────────────────────────────────────────────────
        val distanceMeters = advancedTools.estimateDistanceMeters(wifi.rssiDbm, wifi.frequencyMhz)
        wifiRadarView.updateState(
            distanceMeters,
            wifi.isWifiConnected,
            wifi.rssiDbm,
            t("রাউটার", "Router"),
            Build.MODEL.take(10)
        )
        // Sparklines get samples only while connected, so disconnected periods add no points. The
        // graph value labels also keep the last connected reading.
        if (wifi.isWifiConnected) {
            // Zero or negative distances are shown as "--" instead of a meter figure.
            tvWifiDistance.text = if (distanceMeters > 0)
                t("রাউটার থেকে দূরত্ব: প্রায় $distanceMeters মিটার", "Distance from router: ~$distanceMeters m") else "--"
            val detailStr =
                "SSID: ${wifi.ssid}\nStandard: ${wifi.wifiStandardLabel}  •  Band: ${bandLabel}  •  Channel: ${wifi.channel}\n" +
                "Signal: ${wifi.rssiDbm} dBm ($sigQuality)  •  Link Speed: ${wifi.linkSpeedMbps} Mbps\n" +
                "BSSID: ${wifi.bssid.ifBlank { "—" }}"
            tvWifiDetails.text = detailStr
            tvHomeWifiDetails.text = detailStr

            // Sparkline history.
            tvGraphSignalVal.text = "${wifi.rssiDbm} dBm"
            graphWifiSignal.addSample(wifi.rssiDbm)
            tvHomeGraphSignalVal.text = "${wifi.rssiDbm} dBm"
            graphHomeWifiSignal.addSample(wifi.rssiDbm)

            tvGraphThroughputVal.text = "${wifi.linkSpeedMbps} Mbps"
            graphWifiThroughput.addSample(wifi.linkSpeedMbps)
            tvHomeGraphThroughputVal.text = "${wifi.linkSpeedMbps} Mbps"
            graphHomeWifiThroughput.addSample(wifi.linkSpeedMbps)
        } else {
            tvWifiDistance.text = t("Wi-Fi সংযুক্ত নয়", "Wi-Fi Disconnected")
            val disStr = t("কোনো Wi-Fi সংযুক্ত নেই", "Not connected to Wi-Fi")
            tvWifiDetails.text = disStr
            tvHomeWifiDetails.text = disStr
        }

        // ── Network Details Card (ISP, Public IP, DNS) ──────────────────────
        val publicIPStr = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "—" }
        val localIPStr = wifi.localIp.ifBlank { "—" }
        val gatewayIPStr = wifi.gatewayIp.ifBlank { "—" }
        val dnsServerStr = wifi.dnsIp.ifBlank { "—" }

        val netDetailsStr =
            "Local IP   : $localIPStr\n" +
            "Gateway IP : $gatewayIPStr\n" +
            "DNS Server : $dnsServerStr\n" +
            "Public IP  : $publicIPStr (${publicIspInfo?.ispName ?: "ISP"})"
        tvNetDetailsBody.text = netDetailsStr
    }

}
