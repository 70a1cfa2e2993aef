/*
 * Summarises pings to one labelled host: latency, jitter, loss percentage, and reachability.
 */
package com.torvodor.portal.diagnostics

data class PingStats(
    val host: String,
    val label: String,
    val avgMs: Double,
    val minMs: Double,
    val maxMs: Double,
    val jitterMs: Double,
    val packetLossPct: Double,
    val reachable: Boolean
)
