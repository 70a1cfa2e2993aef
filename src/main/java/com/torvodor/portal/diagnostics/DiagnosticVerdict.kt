package com.torvodor.portal.diagnostics

/**
 * Groups an overall result with its list of found issues.
 */
data class DiagnosticVerdict(
    val tag:         String,
    val title:       String,
    val explanation: String,
    val issues:      List<DiagnosticIssue>
)
