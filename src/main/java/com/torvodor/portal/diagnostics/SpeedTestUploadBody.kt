/*
 * Streams a fixed count of filler bytes as an upload request body, reporting the running megabit
 * rate through a callback; the start time and the shared last-report holder come from the caller.
 */
package com.torvodor.portal.diagnostics

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class SpeedTestUploadBody(
    private val totalUploadBytes: Long,
    private val startNs: Long,
    private val lastUiNs: Ref.LongRef,
    private val onLiveMbps: (Double) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = "application/octet-stream".toMediaType()

    override fun contentLength(): Long = totalUploadBytes

    override fun writeTo(sink: BufferedSink) {
        val chunk = ByteArray(32_768) { 'Z'.code.toByte() }
        var sent = 0L
        while (sent < totalUploadBytes) {
            // The last pass writes only the remainder, e.g. 40,000 bytes total gives 32,768 then
            // 7,232.
            val n = minOf(chunk.size.toLong(), totalUploadBytes - sent).toInt()
            sink.write(chunk, 0, n)
            sent += n
            val now = System.nanoTime()
            val elapsed = (now - startNs) / 1_000_000_000.0
            // Live rate is reported at most every 180 ms, after a short warm-up
            if (elapsed > 0.15 && now - lastUiNs.element > 180_000_000) {
                // Bits over elapsed microseconds, rounded to one decimal: 1,000,000 bytes after 2
                // s gives 4.0.
                val mbps = ((sent * 8.0) / (elapsed * 1_000_000) * 10).roundToInt() / 10.0
                onLiveMbps(mbps)
                lastUiNs.element = now
            }
        }
    }
}
