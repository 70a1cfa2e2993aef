package com.torvodor.portal.diagnostics

/**
 * Channel loads are keyed by the 2.4 GHz channels 1, 6 and 11; nearbyAps is strongest first.
 */
data class ChannelHealthResult(
    val currentChannel: Int,
    val currentBand: String,
    val best24Channel: Int,
    val channelLoads24: Map<Int, Int>,
    val nearbyAps: List<NearbyAp>,
    val permissionRequired: Boolean
)
