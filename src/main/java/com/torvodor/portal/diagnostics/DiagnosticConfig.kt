/*
 * Carries settings for a diagnostic run; supportPhone and client are nullable and must be checked
 * before use.
 */
package com.torvodor.portal.diagnostics

data class DiagnosticConfig(
    val authenticated: Boolean,
    val locale:        String,
    val csrfToken:     String,
    val ispName:       String,
    val supportPhone:  String?,
    val client:        ClientDiagInfo?,
    val servers:       List<SpeedServer>
)
