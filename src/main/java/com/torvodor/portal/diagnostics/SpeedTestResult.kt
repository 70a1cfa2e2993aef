/*
 * Holds one finished speed test's server, ping, jitter, throughput and bottleneck label.
 */
package com.torvodor.portal.diagnostics

data class SpeedTestResult(
    val serverName:      String,
    val pingMs:          Double,
    val jitterMs:        Double,
    val downloadMbps:    Double,
    val uploadMbps:      Double,
    val bottleneckLabel: String
)
