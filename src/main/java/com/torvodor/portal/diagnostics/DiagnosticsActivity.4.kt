package com.torvodor.portal.diagnostics

import android.os.Build
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class DiagnosticsActivity : AppCompatActivity() {

    // ── Config / State ────────────────────────────────────────────────────────
    private var currentConfig: DiagnosticConfig? = null

    // ── Views: Top ────────────────────────────────────────────────────────────
    private lateinit var tvTopSub: TextView
    private lateinit var tvBatteryWarning: TextView
    private lateinit var btnGrantLocation: MaterialButton

    // ── Bottom Navigation Tabs ────────────────────────────────────────────────
    private lateinit var btnTabHome: TextView
    private lateinit var btnTabWifi: TextView
    private lateinit var btnTabNearby: TextView
    private lateinit var btnTabTools: TextView

    // ── Views: Top Summary Cards ──────────────────────────────────────────────
    private lateinit var lblVerdictWifiSpeed: TextView
    private lateinit var lblVerdictNetSpeed: TextView

    // ── Views: Home ───────────────────────────────────────────────────────────
    private lateinit var lblStatusCardTitle: TextView
    private lateinit var lblMetricSignal: TextView
    private lateinit var lblMetricLink: TextView
    private lateinit var lblMetricRouterPing: TextView
    private lateinit var lblMetricDns: TextView
    private lateinit var lblMetricPhone: TextView
    private lateinit var lblMetricChannel: TextView
    private lateinit var lblLivePingTitle: TextView
    private lateinit var btnAddPingHost: TextView
    private lateinit var lblLivePingInterval: TextView
    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var btnSendToIsp: MaterialButton
    private lateinit var btnExportPdf: MaterialButton
    private lateinit var btnViewReport: MaterialButton
    private lateinit var tvPathIspTitle: TextView
    private lateinit var tvPathIspIp: TextView
    private lateinit var tvPathRouterTitle: TextView
    private lateinit var tvPathPhoneTitle: TextView

    // Home Graphs
    private lateinit var lblHomeWifiConnTitle: TextView
    private lateinit var lblHomeWifiGraphsTitle: TextView
    private lateinit var lblHomeGraphSignal: TextView
    private lateinit var lblHomeGraphThroughput: TextView
    private lateinit var lblHomeGraphLatency: TextView
    // ── Views: Wi-Fi ──────────────────────────────────────────────────────────
    private lateinit var lblWifiConnTitle: TextView
    private lateinit var lblWifiGraphsTitle: TextView
    private lateinit var lblGraphSignal: TextView
    private lateinit var lblGraphThroughput: TextView
    private lateinit var lblGraphLatency: TextView

    // ── Views: Network Details ────────────────────────────────────────────────
    private lateinit var lblNetDetailsTitle: TextView

    // LAN Scan
    private lateinit var tvLanCountTitle: TextView
    private lateinit var btnScanLan: MaterialButton
    private lateinit var tvLanScanStatus: TextView

    // 3D Conflict Map & Nearby Networks
    private lateinit var lblConflictMapTitle: TextView
    private lateinit var btnScanNearby: MaterialButton
    private lateinit var tvBluetoothAlert: TextView
    private lateinit var lblConnectedRouterTitle: TextView
    private lateinit var lblNearbyListTitle: TextView

    // ── Views: Tools ──────────────────────────────────────────────────────────
    private lateinit var lblTraceTitle: TextView
    private lateinit var btnRunTrace: MaterialButton
    private lateinit var tvTraceOutput: TextView
    private lateinit var lblRouterRecTitle: TextView
    private lateinit var lblRouterQ1: TextView
    private lateinit var lblRouterQ2: TextView
    private lateinit var lblRouterQ3: TextView
    private lateinit var btnRecommendRouter: MaterialButton

    // ── ISP info ──────────────────────────────────────────────────────────────
    private var publicIspInfo: PublicIspInfo? = null
    private var reachablePublicPingHost: String = ""

    /**
     * Overwrites the text of every bound view, so it is safe to call again to relabel the screen.
     * Every lateinit view used here must already be assigned, or the first unassigned one throws
     * UninitializedPropertyAccessException.
     */
    private fun applyLocalization() {
        // Needs both config and client to be non-null. Otherwise the plain self-diagnostic title
        // is shown. The result reads like "name • ID: code".
        tvTopSub.text = currentConfig?.client?.let { "${it.name} • ID: ${it.clientCode}" }
            ?: t("নেটওয়ার্ক সেল্ফ-ডায়াগনস্টিক", "Network Self-Diagnostic")

        tvBatteryWarning.text = t(
            "ফোনে Battery Saver চালু বা চার্জ কম — এতে ইন্টারনেট ধীর মনে হতে পারে।",
            "Battery Saver is ON or battery is low — this may slow down your connection."
        )
        btnGrantLocation.text = t(
            "Wi-Fi নাম ও আশেপাশের চ্যানেল দেখতে লোকেশন পারমিশন দিন",
            "Grant location permission to view Wi-Fi SSID & nearby channels"
        )

        // A null ispName falls back to the literal "ISP", so the path title is never empty.
        val ispLabel = publicIspInfo?.ispName ?: "ISP"
        tvPathIspTitle.text  = ispLabel
        // Falls back to the public IP when no public ping host has been found
        tvPathIspIp.text     = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "—" }
        tvPathRouterTitle.text = t("রাউটার", "Router")
        // Cuts long model names to 16 characters to fit the path label. A 20-character model shows
        // only its first 16. Shorter names are shown whole.
        tvPathPhoneTitle.text  = Build.MODEL.take(16)

        // This text is assigned directly rather than through t. It, "PDF", "Wi-Fi + BT", "Wi-Fi",
        // "Near" and "Trace" stay the same whatever t would return.
        btnRunFullCheck.text = "Run Diagnostics"
        btnSendToIsp.text    = t("ISP-তে পাঠান", "Send to ISP")
        btnExportPdf.text    = "PDF"
        btnViewReport.text   = t("রিপোর্ট দেখুন", "View Report")

        lblVerdictWifiSpeed.text = t("Wi-Fi রাউটার স্পিড", "Wi-Fi Router Speed")
        lblVerdictNetSpeed.text  = t("ইন্টারনেট স্পিড", "Internet Speed")
        // The "6" in this title matches the six metric labels below: signal, link, channel,
        // gateway, DNS and phone. Adding or removing a metric means changing this text.
        lblStatusCardTitle.text  = t("স্ট্যাটাস কার্ড (6টি লাইভ মেট্রিক)", "Status Card (6 Live Metrics)")
        lblMetricSignal.text     = t("সিগন্যাল", "Signal")
        lblMetricLink.text       = t("লিংক স্পিড", "Link speed")
        lblMetricChannel.text    = "Wi-Fi + BT"
        lblMetricRouterPing.text = t("গেটওয়ে", "Gateway")
        lblMetricDns.text        = t("ডিএনএস", "DNS")
        lblMetricPhone.text      = t("এই ফোন", "This phone")

        lblLivePingTitle.text    = t("লাইভ পিং", "Live Ping")
        // This only sets the caption. The ping timing is not set here, so this text must be kept
        // in line with it by hand.
        lblLivePingInterval.text = t("প্রতি 1 সে.", "every 1 s")
        btnAddPingHost.text      = t("+ IP বা হোস্টনেম যোগ করুন", "+ Add an IP or hostname")

        lblHomeWifiConnTitle.text   = t("সংযুক্ত Wi-Fi-এর বিস্তারিত", "Connected Wi-Fi Details")
        lblHomeWifiGraphsTitle.text = t("লাইভ পারফরম্যান্স গ্রাফ", "Live Performance Graphs")
        lblHomeGraphSignal.text     = t("সিগন্যাল", "Signal")
        lblHomeGraphThroughput.text = t("স্পিড", "Throughput")
        lblHomeGraphLatency.text    = t("ল্যাটেন্সি", "Latency")

        btnTabHome.text   = t("হোম", "Home")
        btnTabWifi.text   = "Wi-Fi"
        btnTabNearby.text = "Near"
        btnTabTools.text  = t("ট্রেস", "Trace")

        // These are the same five strings as the Home graph labels above. Edit both groups
        // together to keep the tabs consistent.
        lblWifiConnTitle.text   = t("সংযুক্ত Wi-Fi-এর বিস্তারিত", "Connected Wi-Fi Details")
        lblWifiGraphsTitle.text = t("লাইভ পারফরম্যান্স গ্রাফ", "Live Performance Graphs")
        lblGraphSignal.text     = t("সিগন্যাল", "Signal")
        lblGraphThroughput.text = t("স্পিড", "Throughput")
        lblGraphLatency.text    = t("ল্যাটেন্সি", "Latency")

        lblNetDetailsTitle.text  = t("নেটওয়ার্ক ডিটেইলস", "Network Details")
        tvLanCountTitle.text     = t("সংযুক্ত ডিভাইস", "Connected devices")
        btnScanLan.text          = t("স্ক্যান", "Scan")
        tvLanScanStatus.text     = t(
            "আপনার Wi-Fi-তে কয়টি ডিভাইস চলছে দেখতে স্ক্যান করুন।",
            "Tap Scan to see active devices on your Wi-Fi network."
        )

        lblConflictMapTitle.text            = t("3D চ্যানেল কনফ্লিক্ট ম্যাপ", "3D Channel Conflict Map")
        btnScanNearby.text                  = t("রিফ্রেশ", "Refresh")
        tvBluetoothAlert.text               = t(
            "2.4 GHz Wi-Fi চলাকালে Bluetooth চালু থাকলে স্পিড কমতে পারে।",
            "Bluetooth is ON on 2.4 GHz Wi-Fi — this may reduce Wi-Fi speed."
        )
        lblConnectedRouterTitle.text        = t("বর্তমান সংযুক্ত রাউটার", "Connected Router")
        lblNearbyListTitle.text             = t("আশেপাশের Wi-Fi ও কনফ্লিক্ট বিশ্লেষণ", "Nearby Wi-Fi & Conflict Analysis")

        lblTraceTitle.text    = t("রুট ট্রেস (Traceroute)", "Route Trace")
        btnRunTrace.text      = "Trace"
        tvTraceOutput.text    = t(
            "Trace বাটনে চাপ দিলে রাউটার থেকে ডেস্টিনেশন পর্যন্ত প্রতিটি হপ দেখাবে।",
            "Tap Trace to inspect every hop from your router to the destination."
        )

        lblRouterRecTitle.text  = t("আপনার জন্য সেরা রাউটার", "Router Recommender")
        lblRouterQ1.text        = t("1. বাসা বা অফিসের আকার:", "1. Home or office size:")
        lblRouterQ2.text        = t("2. একসাথে কতটি ডিভাইস চলে:", "2. Connected devices:")
        lblRouterQ3.text        = t("3. মূল ব্যবহার:", "3. Primary usage:")
        btnRecommendRouter.text = t("সেরা রাউটার দেখুন", "Find Best Router")

        // Runs after all labels are set. Because it sits inside this method, the spinners are set
        // up again on every relabel pass.
        setupRouterSpinners()
    }
}
