/*
 * Holds one traceroute hop's number, address, round-trip text and target-reached flag.
 */
package com.torvodor.portal.diagnostics

data class TraceHop(
    val hop:           Int,
    val ip:            String,
    val rttMs:         String,
    val reachedTarget: Boolean
)
