/*
 * Bundles one diagnostic run: Wi-Fi and device state, four ping summaries, an optional config,
 * optional speed results, and a verdict.
 */
package com.torvodor.portal.diagnostics

data class FullDiagnosticReport(
    val testedAt: String,
    val config: DiagnosticConfig?,
    val wifi: WifiSnapshot,
    val device: DeviceHealth,
    val gatewayPing: PingStats,
    val ispDnsPing: PingStats,
    val bdixPing: PingStats,
    val googlePing: PingStats,
    val speedTest: SpeedTestResult?,
    val wifiRouterSpeed: WifiRouterSpeedResult? = null,
    val verdict: DiagnosticVerdict
)
