package com.torvodor.portal.diagnostics

/**
 * Blank strings stand for values not known, such as the addresses when Wi-Fi is not connected.
 */
data class WifiSnapshot(
    val isWifiConnected: Boolean,
    val isInternetValidated: Boolean,
    val ssid: String,
    val bssid: String,
    val rssiDbm: Int,
    val linkSpeedMbps: Int,
    val frequencyMhz: Int,
    val channel: Int,
    val wifiStandardLabel: String,
    val localIp: String,
    val gatewayIp: String,
    val dnsIp: String,
    val nearbyOnSameChannel: Int,
    val channelLoadLabel: String
)
