// Stands in for the home router's web admin at the gateway, http://192.168.0.1/ (the Wi-Fi router
// speed probe fetches it; the remote router bridge reaches it). GET / is the status page: system,
// WAN, LAN and Wi-Fi tables, the DHCP clients, and the last hour of per-second WAN throughput for
// the page's traffic graph (which makes the page about 40 kB, enough for the probe to count).
package stubs

import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object HomeRouter {
    const val HOST = "192.168.0.1"
    private val bootedAt = System.currentTimeMillis()

    fun dispatch(r: RecordedRequest): MockResponse =
        if (r.method == "GET" && r.path.orEmpty().substringBefore('?') == "/") {
            html(200, page())
        } else {
            html(404, "<!DOCTYPE html><html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>")
        }

    private fun html(status: Int, body: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=utf-8").setHeader("Server", "httpd").setBody(body)

    private fun page(): String {
        val up = (System.currentTimeMillis() - bootedAt) / 1000
        val rows = listOf(
            "Model" to "Home Router AX1800", "Firmware" to "1.2.7 build 20240611", "Uptime" to
                "%d days %02d:%02d:%02d".format(up / 86400, up / 3600 % 24, up / 60 % 60, up % 60),
            "WAN" to "PPPoE, connected", "LAN IP" to "$HOST / 255.255.255.0", "DHCP" to "192.168.0.100 – 192.168.0.199",
            "Wi-Fi 2.4 GHz" to "${Device.SSID}, channel 6, WPA2-PSK", "Wi-Fi 5 GHz" to "${Device.SSID}-5G, channel 36, WPA2-PSK",
        )
        val clients = listOf(
            Triple(Device.IP, "android-phone", Device.MAC), Triple("192.168.0.20", "living-room-tv", "3c:5a:b4:21:9e:07"),
        )
        // Per-second WAN rates in kbit/s, oldest first, as the graph script reads them.
        fun samples(base: Int) = (0 until 3600).joinToString(",") { (base * (0.4 + Random.nextDouble(1.2))).toInt().toString() }
        return buildString {
            append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Home Router</title>\n")
            append("<style>body{font-family:sans-serif;margin:24px}table{border-collapse:collapse;margin-bottom:16px}")
            append("td,th{border:1px solid #ccc;padding:4px 10px;text-align:left}</style></head><body>\n")
            append("<h1>Home Router</h1>\n<h2>Status</h2>\n<table>\n")
            rows.forEach { (k, v) -> append("<tr><th>$k</th><td>$v</td></tr>\n") }
            append("</table>\n<h2>DHCP clients</h2>\n<table>\n<tr><th>IP address</th><th>Host name</th><th>MAC address</th></tr>\n")
            clients.forEach { (ip, name, mac) -> append("<tr><td>$ip</td><td>$name</td><td>$mac</td></tr>\n") }
            append("</table>\n<h2>WAN traffic, last hour</h2>\n<canvas id=\"graph\" width=\"720\" height=\"160\"></canvas>\n<script>\n")
            append("var wanRxKbps=[").append(samples(12000)).append("];\n")
            append("var wanTxKbps=[").append(samples(3000)).append("];\n")
            append("(function(){var c=document.getElementById('graph').getContext('2d'),max=Math.max.apply(null,wanRxKbps);")
            append("[[wanRxKbps,'#0284c7'],[wanTxKbps,'#16a34a']].forEach(function(s){c.strokeStyle=s[1];c.beginPath();")
            append("s[0].forEach(function(v,i){c.lineTo(i*720/s[0].length,160-v*150/max)});c.stroke()})})();\n")
            append("</script>\n</body></html>\n")
        }
    }
}
