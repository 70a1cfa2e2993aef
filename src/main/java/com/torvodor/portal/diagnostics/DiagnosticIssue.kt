package com.torvodor.portal.diagnostics

/**
 * Describes one found problem with its severity label and suggested fix.
 */
data class DiagnosticIssue(
    val tag:      String,
    val severity: String,
    val title:    String,
    val fixTip:   String
)
