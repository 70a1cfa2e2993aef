package com.torvodor.portal.diagnostics

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.torvodor.portal.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DiagnosticsActivity : AppCompatActivity() {

    private lateinit var engine: NetworkDiagnosticEngine
    private var lastReport: FullDiagnosticReport? = null

    private var publicIspInfo: PublicIspInfo? = null

    private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun showReportDrawer() {
        // A null lastReport means no diagnostic has finished yet, so the drawer is not opened.
        val report = lastReport ?: run {
            android.widget.Toast
                .makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), android.widget.Toast.LENGTH_SHORT)
                .show()
            return
        }
        val dialog = BottomSheetDialog(this)
        // Inflated with a null parent because the dialog supplies its own container through
        // setContentView.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_report_drawer, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tvDrawerTitle).text = t("ডায়াগনস্টিক রিপোর্ট", "Diagnostic Report")
        view.findViewById<TextView>(R.id.tvDrawerTime).text = report.testedAt

        val tag = view.findViewById<TextView>(R.id.tvDrawerTag)
        tag.text = report.verdict.tag
        // Only the exact tags "ISP" and "AT HOME" get their own colours. Every other tag gets the
        // third colour.
        tag.setBackgroundColor(
            when (report.verdict.tag) {
                "ISP" -> Color.parseColor("#DC2626")
                "AT HOME" -> Color.parseColor("#D97706")
                else -> Color.parseColor("#16A34A")
            }
        )
        view.findViewById<TextView>(R.id.tvDrawerVerdictTitle).text = report.verdict.titleBn
        view.findViewById<TextView>(R.id.tvDrawerVerdictDesc).text = report.verdict.explanationBn

        view.findViewById<TextView>(R.id.lblDrawerSpeed).text = t("Wi-Fi রাউটার বনাম ইন্টারনেট স্পিড", "Wi-Fi Router vs Internet Speed")

        view.findViewById<TextView>(R.id.lblDrawerWifiSpeed).text = t("Wi-Fi রাউটার স্পিড", "Wi-Fi Router Speed")
        val wifiEstimate = report.wifiRouterSpeed
        // Both the estimate and a live Wi-Fi connection are needed. A stored estimate alone still
        // shows "Disconnected".
        if (wifiEstimate != null && report.wifi.isWifiConnected) {
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeed).text =
                "~${wifiEstimate.estimatedRealMbps} Mbps"
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeedSub).text =
                "${wifiEstimate.bandLabel} • Link ${wifiEstimate.phyLinkMbps} Mbps\n${wifiEstimate.signalQualityLabel} (${report.wifi.rssiDbm} dBm)"
        } else {
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeed).text = t("বিচ্ছিন্ন", "Disconnected")
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeedSub).text = t("Wi-Fi সংযুক্ত নয়", "Not connected to Wi-Fi")
        }

        view.findViewById<TextView>(R.id.lblDrawerNetSpeed).text = t("ইন্টারনেট স্পিড", "Internet Speed")
        val st = report.speedTest
        if (st != null) {
            view.findViewById<TextView>(R.id.tvDrawerNetSpeed).text = "↓ ${st.downloadMbps} Mbps"
            view.findViewById<TextView>(R.id.tvDrawerNetSpeedSub).text = "↑ ${st.uploadMbps} Mbps • Ping ${st.pingMs} ms\n${st.serverName}"
        } else {
            view.findViewById<TextView>(R.id.tvDrawerNetSpeed).text = "—"
            view.findViewById<TextView>(R.id.tvDrawerNetSpeedSub).text = ""
        }

        view.findViewById<TextView>(R.id.lblDrawerDetails).text = t("নেটওয়ার্ক ও ল্যাটেন্সি তথ্য", "Network & Latency Details")
        // A null anywhere in the config chain shows "—". The speed is truncated, not rounded, so
        // 49.9 shows as "49 Mbps".
        val pkg = report.config?.client?.packageSpeedMbps?.let { "${it.toInt()} Mbps" } ?: "—"
        // The public IP comes from publicIspInfo, not from the report, so it may be missing even
        // when the report exists.
        val publicIp = publicIspInfo?.publicIp ?: "—"
        val detailsText = buildString {
            append("SSID: ${report.wifi.ssid} (${report.wifi.frequencyMhz} MHz, Ch ${report.wifi.channel})\n")
            append("Gateway IP: ${report.wifi.gatewayIp}  •  Ping: ${fmtMs(report.gatewayPing)} (Loss ${report.gatewayPing.packetLossPct}%)\n")
            append("ISP DNS (${report.wifi.dnsIp}): ${fmtMs(report.ispDnsPing)}\n")
            append("BDIX: ${fmtMs(report.bdixPing)}  •  Google (8.8.8.8): ${fmtMs(report.googlePing)}\n")
            append("ISP Package: $pkg  •  Public IP: $publicIp")
        }
        view.findViewById<TextView>(R.id.tvDrawerDetailsBody).text = detailsText

        view.findViewById<TextView>(R.id.lblDrawerIssues).text = t("শনাক্তকৃত সমস্যা ও পরামর্শ", "Detected Findings")
        view.findViewById<TextView>(R.id.tvDrawerIssuesBody).text =
            if (report.verdict.issues.isEmpty()) {
                t("কোনো সমস্যা পাওয়া যায়নি। সংযোগ সুস্থ আছে।", "No issues detected. Connection looks healthy.")
            } else {
                report.verdict.issues.joinToString("\n\n") {
                    "• [${it.tag}] ${it.titleBn}\n  ${t("সমাধান", "Fix")}: ${it.fixTipBn}"
                }
            }

        view.findViewById<MaterialButton>(R.id.btnDrawerSendIsp).text = t("ISP-তে পাঠান", "Send to ISP")
        view.findViewById<MaterialButton>(R.id.btnDrawerPdf).text = "PDF"
        view.findViewById<MaterialButton>(R.id.btnDrawerClose).text = t("বন্ধ করুন", "Close")

        view.findViewById<MaterialButton>(R.id.btnDrawerSendIsp).setOnClickListener {
            // The sheet is dismissed before the follow-up action so it doesn't stay open behind
            // the prompt or the chooser.
            dialog.dismiss()
            promptAndSendTicket()
        }
        view.findViewById<MaterialButton>(R.id.btnDrawerPdf).setOnClickListener {
            dialog.dismiss()
            exportAndSharePdf()
        }
        view.findViewById<MaterialButton>(R.id.btnDrawerClose).setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    private fun exportAndSharePdf() {
        val report = lastReport ?: run {
            android.widget.Toast
                .makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), android.widget.Toast.LENGTH_SHORT)
                .show()
            return
        }
        // PDF generation runs off the main thread. The single-thread executor makes repeated taps
        // queue up instead of running in parallel, and the result is handed back to the UI thread.
        workerExecutor.execute {
            val pdfFile = engine.generatePdfReport(report)
            runOnUiThread {
                if (pdfFile == null) {
                    android.widget.Toast
                        .makeText(this, t("PDF তৈরি করা যায়নি", "Failed to generate PDF"), android.widget.Toast.LENGTH_SHORT)
                        .show()
                    return@runOnUiThread
                }
                try {
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // paths configured for this authority. The catch below then shows the file
                    // name instead.
                    val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", pdfFile)
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this grant, the receiving app cannot open the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(intent, t("PDF রিপোর্ট শেয়ার করুন", "Share Diagnostic PDF")))
                } catch (e: Exception) {
                    android.widget.Toast
                        .makeText(this, "PDF: ${pdfFile.name}", android.widget.Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * An unreachable target always shows "Timeout", whatever avgMs holds.
     */
    private fun fmtMs(p: PingStats): String =
        if (p.reachable) "${p.avgMs} ms" else "Timeout"

    /**
     * Each download URL asks for 8388608 bytes (8 × 1024 × 1024).
     */
    private fun defaultFallbackServers(): List<SpeedServer> = listOf(
        SpeedServer(
            id = "isp",
            displayName = "Orbitnet ISP Server",
            region = "isp",
            host = "orbitnet.example",
            downloadUrl = "https://orbitnet.example/portal/api/speedtest/download?bytes=8388608",
            uploadUrl = "https://orbitnet.example/portal/api/speedtest/upload"
        ),
        SpeedServer(
            id = "intl",
            displayName = "International (Cloudflare)",
            region = "international",
            host = "1.1.1.1",
            downloadUrl = "https://speed.cloudflare.com/__down?bytes=8388608",
            uploadUrl = "https://speed.cloudflare.com/__up"
        )
    )

    /**
     * Only host is mutable, so a row can be pointed at a new target while keeping its views and
     * key.
     */
    private data class PingRowHolder(
        val key: String,
        val title: String,
        var host: String,
        val fallbackPort: Int,
        val container: LinearLayout,
        val dotView: View,
        val titleView: TextView,
        val hostView: TextView,
        val sparkView: SparklineView,
        val msView: TextView
    )
}
