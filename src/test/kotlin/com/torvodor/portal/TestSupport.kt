package com.torvodor.portal

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import stubs.Host

/** Runs the main thread and the started services until [done] holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        Host.idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(50)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    Host.idle()
}

/** Calls a stand-in over HTTP(S), as a support agent or the portal would; gives status and body. */
fun http(method: String, url: String, body: String? = null): Pair<Int, String> {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    return conn.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
}
