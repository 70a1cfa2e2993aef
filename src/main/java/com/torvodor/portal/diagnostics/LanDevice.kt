/*
 * Describes one local-network host, with router/this-phone flags and round-trip milliseconds.
 */
package com.torvodor.portal.diagnostics

data class LanDevice(
    val ip: String,
    val hostname: String,
    val isRouter: Boolean,
    val isThisPhone: Boolean,
    val rttMs: Int
)
