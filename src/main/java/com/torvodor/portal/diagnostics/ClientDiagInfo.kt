package com.torvodor.portal.diagnostics

/**
 * The portal's customer record; fields the server leaves out or blank are null.
 */
data class ClientDiagInfo(
    val id: Long,
    val clientCode: String,
    val name: String,
    val pppoeUsername: String?,
    val packageName: String?,
    val packageSpeedMbps: Double?,
    val status: String?
)
