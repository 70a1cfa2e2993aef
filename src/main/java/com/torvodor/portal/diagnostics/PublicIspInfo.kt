package com.torvodor.portal.diagnostics

// ── Shared data models ────────────────────────────────────────────────────

data class PublicIspInfo(
    val publicIp:  String,
    val ispName:   String
)
