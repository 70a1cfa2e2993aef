package com.torvodor.portal.diagnostics

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DiagnosticsActivity : AppCompatActivity() {

    private lateinit var layoutCheckProgress: View
    private lateinit var progressFullCheck: LinearProgressIndicator
    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var layoutVerdict: View
    private lateinit var tvCheckStep: TextView

    private val isFullCheckRunning = AtomicBoolean(false)

    private lateinit var engine: NetworkDiagnosticEngine
    private var currentConfig: DiagnosticConfig? = null
    private var lastReport: FullDiagnosticReport? = null

    private var activeServers: List<SpeedServer> = emptyList()
    private var publicIspInfo: PublicIspInfo? = null
    private var reachablePublicPingHost: String = ""

    private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Runs the full network check on the worker thread in four steps, reporting progress
     * on the UI, then builds the verdict and report. Only one run is active at a time.
     */
    private fun startFullCheck() {
        // Second and later calls while a run is active return here, so repeated taps never queue a
        // parallel check; the flag is cleared only in the finally block below.
        if (!isFullCheckRunning.compareAndSet(false, true)) return

        btnRunFullCheck.visibility = View.GONE
        layoutCheckProgress.visibility = View.VISIBLE
        layoutVerdict.visibility = View.GONE
        progressFullCheck.setProgressCompat(10, true)
        tvCheckStep.text = t(
            "1/4: Wi-Fi ও ডিভাইস অবস্থা দেখা হচ্ছে...",
            "1/4: Checking Wi-Fi & device health...",
        )

        workerExecutor.execute {
            try {
                val wifi = engine.collectWifiSnapshot()
                val device = engine.collectDeviceHealth()

                // The public ISP info is fetched once and kept for later runs. A null result stays
                // null, so the next run tries again, and the reachable host is resolved only when
                // info exists.
                if (publicIspInfo == null) {
                    val info = engine.fetchPublicIspInfo(force = true)
                    publicIspInfo = info
                    if (info != null) {
                        reachablePublicPingHost = engine.resolveReachablePublicPingHost(info.publicIp)
                    }
                }

                runOnUiThread {
                    renderWifiAndDevice(wifi, device)
                    progressFullCheck.setProgressCompat(30, true)
                    tvCheckStep.text = t(
                        "2/4: রাউটার, পাবলিক IP, DNS ও CDN পিং মাপা হচ্ছে...",
                        "2/4: Measuring router, Public IP, DNS & CDN ping...",
                    )
                }

                val gateway = wifi.gatewayIp
                val gatewayPing = engine.measurePing(gateway, "Gateway", packets = 5, tcpPort = 80)

                val dnsTarget = wifi.dnsIp.ifBlank { "1.1.1.1" }
                val dnsPing = engine.measurePing(dnsTarget, "ISP DNS", packets = 4, tcpPort = 53)

                val bdixServer = activeServers.find { it.type == "bdix" }
                val bdixPing = engine.measurePing(
                    bdixServer?.pingHost ?: "bdix.net",
                    "BDIX",
                    packets = 4,
                    tcpPort = 80,
                )
                val googlePing = engine.measurePing("8.8.8.8", "Google", packets = 5, tcpPort = 53)
                val ytPing = engine.measurePing("youtube.com", "YouTube", packets = 3, tcpPort = 443)

                // This prefers the resolved reachable host, then the raw public IP. If both are
                // blank, no public ping is taken and the CDN congestion check below never fires.
                val pingHost = reachablePublicPingHost
                    .ifBlank { publicIspInfo?.publicIp.orEmpty() }
                val publicIpPing = if (pingHost.isNotBlank()) {
                    engine.measurePing(
                        pingHost,
                        "Public IP",
                        packets = 3,
                        tcpPort = 80,
                    )
                } else {
                    null
                }

                runOnUiThread {
                    progressFullCheck.setProgressCompat(55, true)
                    tvCheckStep.text = t(
                        "3/4: Wi-Fi রাউটার ও ইন্টারনেট স্পিড যাচাই চলছে...",
                        "3/4: Checking Wi-Fi router & internet speed...",
                    )
                }

                val wifiRouterSpeed = engine.measureWifiRouterSpeed(wifi, gatewayPing)
                // activeServers must be non-empty here, since first() throws on an empty list.
                // That exception skips the verdict, but the finally block still restores the
                // button.
                val server = activeServers.first()
                val speed = engine.runSpeedTest(
                    server,
                    { _ -> runOnUiThread { progressFullCheck.setProgressCompat(70, true) } },
                    { _ -> },
                )

                runOnUiThread {
                    progressFullCheck.setProgressCompat(90, true)
                    tvCheckStep.text = t(
                        "4/4: স্মার্ট বিশ্লেষণ তৈরি হচ্ছে...",
                        "4/4: Running smart analysis...",
                    )
                }

                val verdict = engine.evaluateVerdict(
                    wifi = wifi,
                    device = device,
                    gatewayPing = gatewayPing,
                    dnsPing = dnsPing,
                    googlePing = googlePing,
                    speed = speed,
                    packageMbps = currentConfig?.client?.packageSpeedMbps,
                    wifiRouterSpeed = wifiRouterSpeed,
                )

                // Fast local hops with a slow CDN point at congested international routing.
                val updatedIssues = verdict.issues.toMutableList()
                // Local hops under 15 ms and 25 ms with a CDN ping over 120 ms add an ISP warning.
                // For example, gateway 8 ms, public IP 12 ms and YouTube 180 ms gives a warning;
                // YouTube at 100 ms gives none.
                if (gatewayPing.reachable && gatewayPing.avgMs < 15.0 &&
                    publicIpPing != null && publicIpPing.reachable &&
                    publicIpPing.avgMs < 25.0 && ytPing.avgMs > 120.0
                ) {
                    updatedIssues.add(
                        DiagnosticIssue(
                            segment = "ISP",
                            status = "warn",
                            message = t(
                                "আন্তর্জাতিক/CDN (YouTube) ল্যাটেন্সি বেশি (${ytPing.avgMs} ms)",
                                "High international/CDN (YouTube) latency (${ytPing.avgMs} ms)",
                            ),
                            action = t(
                                "পাবলিক IP ঠিক আছে, আপস্ট্রিম আন্তর্জাতিক রুটে চাপ আছে।",
                                "Local ISP hop is healthy; upstream international routing is congested.",
                            ),
                        ),
                    )
                }
                // copy keeps every other verdict field and swaps in only the extended issue list.
                val finalVerdict = verdict.copy(issues = updatedIssues)

                val report = FullDiagnosticReport(
                    timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Date()),
                    config = currentConfig,
                    wifi = wifi,
                    device = device,
                    gatewayPing = gatewayPing,
                    dnsPing = dnsPing,
                    bdixPing = bdixPing,
                    googlePing = googlePing,
                    speed = speed,
                    wifiRouterSpeed = wifiRouterSpeed,
                    verdict = finalVerdict,
                )

                lastReport = report

                runOnUiThread {
                    progressFullCheck.setProgressCompat(100, true)
                    layoutCheckProgress.visibility = View.GONE
                    btnRunFullCheck.visibility = View.VISIBLE
                    renderVerdict(finalVerdict, report)
                }
            } finally {
                // This runs on success and on failure, so the progress panel is always hidden and
                // the button is shown again.
                isFullCheckRunning.set(false)
                runOnUiThread {
                    layoutCheckProgress.visibility = View.GONE
                    btnRunFullCheck.visibility = View.VISIBLE
                }
            }
        }
    }

}
