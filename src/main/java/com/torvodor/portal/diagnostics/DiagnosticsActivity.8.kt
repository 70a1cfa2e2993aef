package com.torvodor.portal.diagnostics

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DiagnosticsActivity : AppCompatActivity() {

    /**
     * Must be set before startLivePingLoop runs, because every tick reads it on the scheduler
     * thread.
     */
    private lateinit var engine: NetworkDiagnosticEngine

    // ─── Diagnostic header cards ──────────────────────────────────────────────
    private lateinit var tvPathRouter: TextView
    private lateinit var tvPathIsp: TextView

    // ─── Home section cards ───────────────────────────────────────────────────
    private lateinit var tvMetricRouterPing: TextView
    private lateinit var tvMetricRouterPingSub: TextView
    private lateinit var tvMetricDns: TextView
    private lateinit var tvMetricDnsSub: TextView

    // ─── Graph section ────────────────────────────────────────────────────────
    private lateinit var tvGraphLatencyVal: TextView
    private lateinit var tvHomeGraphLatencyVal: TextView
    private lateinit var graphWifiLatency: SparklineView
    private lateinit var graphHomeWifiLatency: SparklineView

    // ─── State ────────────────────────────────────────────────────────────────
    private var reachablePublicPingHost: String = ""
    private var publicIspInfo: PublicIspInfo? = null
    private var lastDeviceCount: Int? = null
    private val pingRows = LinkedHashMap<String, PingRowHolder>()

    /**
     * Each tick submits one task per pinged row plus two DNS tasks. With more than two rows, some
     * tasks wait for a free thread.
     */
    private val pingPool: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * With one thread and a fixed delay, ticks never overlap. Each tick starts 1000 ms after the
     * previous one finishes.
     */
    private val livePingExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var livePingFuture: ScheduledFuture<*>? = null
    private val isFullCheckRunning = AtomicBoolean(false)
    private var lastDnsResolveMs: Double = 0.0

    /**
     * Refreshes the Wi-Fi details, the header cards, the metric cards, the graphs and the ping
     * rows about once per second.
     */
    private fun startLivePingLoop() {
        // Cancels an earlier loop so that calling this twice leaves only one loop pinging.
        livePingFuture?.cancel(true)

        livePingFuture = livePingExecutor.scheduleWithFixedDelay({
            // This returns before any work, so no pings run and no UI changes while a full check
            // holds the flag. The next tick still comes one second later.
            if (isFullCheckRunning.get()) return@scheduleWithFixedDelay

            // ── Collect wifi + device on background thread ─────────────────
            val wifi: WifiSnapshot
            val device: DeviceHealth
            try {
                wifi = engine.collectWifiSnapshot()
                device = engine.collectDeviceHealth()

                // ── Update fixed row hosts before firing pings ───────────────────
                // Gateway row: always the device's own WiFi gateway.
                val gatewayRow = pingRows["gateway"]
                if (gatewayRow != null) {
                    gatewayRow.host = wifi.gatewayIp
                }
                // Public IP row: the reachable public host if known, else the ISP's public IP.
                val publicInternetHost = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "" }
                // With no host known yet, the row keeps its current host.
                val publicRow = pingRows["public_ip"]
                if (publicRow != null && publicInternetHost.isNotBlank()) {
                    publicRow.host = publicInternetHost
                }

                // ── Build ping host list from active rows ───────────────────────
                // Only visible rows with a real host are pinged.
                val pingRowsList = pingRows.values.filter {
                    it.container.visibility == View.VISIBLE && it.host.isNotBlank() && it.host != "—"
                }

                // DNS server for the DNS row — use actual configured DNS, fallback to 1.1.1.1
                val dnsHost = wifi.dnsIp?.takeIf { it.isNotBlank() } ?: "1.1.1.1"

                // ── Fire all pings in parallel (each row uses its own fallbackPort) ─
                val rowFutures = pingRowsList.associateWith {
                    pingPool.submit(java.util.concurrent.Callable {
                        engine.measurePing(it.host, it.title, samples = 1, fallbackPort = it.fallbackPort)
                    })
                }
                val dnsFuture = pingPool.submit(java.util.concurrent.Callable {
                    engine.measurePing(dnsHost, "DNS", samples = 1, fallbackPort = 53)
                })

                val dnsHostname = "google.com"

                val dnsResolveFuture = pingPool.submit(java.util.concurrent.Callable {
                    engine.measureDnsResolveMs(dnsHostname)
                })

                // ── Collect results ──────────────────────────────────────────────
                val rowResults = rowFutures.mapValues { (_, future) ->
                    try { future.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { PingStats("", "", -1.0, -1.0, -1.0, 0.0, 100.0, false) }
                }
                // A timeout or failure becomes an unreachable result with avgMs of -1.0 and 100.0
                // in the loss field.
                val dnsResult = try { dnsFuture.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { PingStats(dnsHost, "DNS", -1.0, -1.0, -1.0, 0.0, 100.0, false) }
                // This is null when the gateway row is missing or was filtered out above, so it
                // was never pinged.
                val routerPing = pingRows["gateway"]?.let { rowResults[it] }

                val publicPing = pingRows["public_ip"]?.let { rowResults[it] }

                // A resolve that fails or takes over 2 s is stored as -1.0, which the check on
                // lastDnsResolveMs > 0 shows as failed.
                val dnsResolve: Double = try { dnsResolveFuture.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { -1.0 }
                lastDnsResolveMs = dnsResolve

                // ── Update UI ────────────────────────────────────────────────────
                runOnUiThread {
                    // Update wifi detail card values
                    renderWifiAndDevice(wifi, device)

                    // Update diagnostic header cards
                    val deviceSuffix = lastDeviceCount?.let { " • $it ${t("টি", "dev")}" } ?: ""
                    // The device count is appended only once lastDeviceCount is known.
                    tvPathRouter.text = "${routerPing?.let { fmtMs(it) } ?: "—"}$deviceSuffix"
                    tvPathIsp.text = publicPing?.let { "${fmtMs(it)}" } ?: "-- ms"

                    // Update home metric cards
                    tvMetricRouterPing.text = routerPing?.let { fmtMs(it) } ?: "Timeout"
                    tvMetricRouterPingSub.text = if (routerPing != null && routerPing.reachable) {
                        t("রাউটার সচল", "router reply")
                    } else {
                        t("সংযোগ নেই", "no reply")
                    }

                    // An unreachable gateway plots as 0.0 rather than its -1.0 average.
                    val gatewayLatency = if (routerPing != null && routerPing!!.reachable) routerPing!!.avgMs else 0.0
                    // The graphs get a sample on every tick where the gateway row was pinged,
                    // including timeouts.
                    if (routerPing != null) {
                        // Update graph section: WiFi avg latency
                        val latStr = fmtMs(routerPing!!)
                        tvGraphLatencyVal.text = latStr
                        graphWifiLatency.addSample(gatewayLatency)
                        // Home dashboard latency mirrors WiFi avg in real-time
                        tvHomeGraphLatencyVal.text = latStr
                        graphHomeWifiLatency.addSample(gatewayLatency)
                    }

                    // DNS
                    tvMetricDns.text = fmtMs(dnsResult)
                    tvMetricDnsSub.text = if (lastDnsResolveMs > 0) {
                        "${t("রিজল্ভিং", "resolving")} (${lastDnsResolveMs}ms)"
                    } else {
                        t("ডিএনএস ব্যর্থ", "failed")
                    }

                    // ── Update each ping row UI ───────────────────────────────────
                    rowResults.forEach { (holder, result) ->
                        holder.hostView.text = holder.host
                        updatePingRow(result, holder.dotView, holder.msView, holder.sparkView)
                    }
                }
            } catch (e: Exception) {
                // Any exception ends only this tick. An exception escaping the task would stop
                // scheduleWithFixedDelay from running it again.
                return@scheduleWithFixedDelay
            }

        }, 0L, 1000L, TimeUnit.MILLISECONDS)
    }

    private fun updatePingRow(p: PingStats, dotView: View, msView: TextView, spark: SparklineView) {
        msView.text = fmtMs(p)
        // Unreachable is red, an average above 80 ms is amber, and anything else is green. For
        // example, 81 ms is amber and 80 ms is green.
        val color = Color.parseColor(if (!p.reachable) "#DC2626" else if (p.avgMs > 80) "#D97706" else "#16A34A")
        msView.setTextColor(color)
        dotView.setBackgroundColor(color)
        spark.addSample(p.avgMs)
    }
}
