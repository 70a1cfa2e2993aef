/*
 * Describes one visible access point: identifiers, signal dBm, frequency, channel, band.
 */
package com.torvodor.portal.diagnostics

data class NearbyAp(
    val ssid: String,
    val bssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val channel: Int,
    val band: String
)
