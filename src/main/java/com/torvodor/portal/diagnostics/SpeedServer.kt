/*
 * Holds one test server's identity, type, ping host and transfer URLs.
 */
package com.torvodor.portal.diagnostics

data class SpeedServer(
    val id:          String,
    val name:        String,
    val type:        String,
    val pingHost:    String,
    val downloadUrl: String,
    val uploadUrl:   String
)
