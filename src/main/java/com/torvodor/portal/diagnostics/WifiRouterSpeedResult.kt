package com.torvodor.portal.diagnostics

/**
 * The link rate is the reported PHY rate; the estimate is the throughput expected over it.
 */
data class WifiRouterSpeedResult(
    val phyLinkMbps: Int,
    val estimatedRealMbps: Double,
    val avgLatencyMs: Double,
    val jitterMs: Double,
    val bandLabel: String,
    val signalQualityLabel: String,
    val speedVerdict: String
)
