/*
 * Runs on-device network diagnostics for an ISP customer portal: it collects Wi-Fi, device and
 * latency facts, measures speeds, decides whether a fault lies at home or with the ISP, and then
 * files a ticket or writes a PDF. A caller usually gathers data with collectWifiSnapshot,
 * collectDeviceHealth, measurePing and runSpeedTest, feeds the snapshot and gateway ping into
 * measureWifiRouterSpeed, and passes all of these to evaluateVerdict. fetchConfig loads the
 * logged-in client, the speed servers and a CSRF token, which submitDiagnosticTicket reads back
 * through the report. Every method blocks on network or child processes, so it must run off the
 * main thread. Each method returns a fallback value on error and does not throw.
 */
package com.torvodor.portal.diagnostics

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import com.torvodor.portal.AppLocale
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds one shared OkHttp client and a short-lived cache of the public IP and ISP. The cache
 * fields are plain vars with no locking, so callers should not run fetchPublicIspInfo from several
 * threads at once.
 */
class NetworkDiagnosticEngine(private val context: Context) {

    companion object {
        /**
         * Base of every portal endpoint used here. The same URL also serves as the cookie lookup
         * key, so the request and its cookies stay tied to one origin.
         */
        const val BASE_URL = "https://isp-portal.example"
    }

    /**
     * One client serves every request in this class. The 8 s connect limit keeps dead hosts from
     * stalling a step, and the 25 s read and write limits leave room for the speed-test transfers.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * The last successful public IP lookup and the time it was made. They are set only when a
     * provider returns a non-blank IP, so a failed refresh never wipes an earlier answer.
     */
    private var cachedPublicIsp: PublicIspInfo? = null
    private var cachedPublicIspAtMs: Long = 0

    /**
     * Tries two public lookup services in order and returns the first answer with a non-blank IP,
     * caching it for 60 seconds. When both fail it returns the previous cached value even if it is
     * stale, or null if there has never been a success. forceRefresh skips only the freshness
     * check, not that last stale fallback.
     */
    fun fetchPublicIspInfo(forceRefresh: Boolean = false): PublicIspInfo? {
        val fallbackIsp = "ISP"
        val now = System.currentTimeMillis()
        // A cache hit needs three things: no forced refresh, a stored value, and an age under
        // 60,000 ms. For example, a value stored at t=10,000 is still served at t=69,999 but is
        // fetched again at t=70,000.
        if (!forceRefresh && cachedPublicIsp != null && now - cachedPublicIspAtMs < 60_000L) {
            return cachedPublicIsp
        }

        try {
            val request = Request.Builder()
                .url("https://ipinfo.io/json")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    val ip = json.optString("ip", "").trim()
                    val org = json.optString("org", "").trim()
                    // Strips a leading autonomous-system tag so only the network name is kept. For
                    // example, "AS64500 Foo Net" becomes "Foo Net". When nothing is left, the
                    // label "ISP" is used.
                    val isp = Regex("^AS\\d+\\s+").replace(org, "").trim()

                    // A successful response with a blank IP does not return here. Control falls
                    // through to the second provider.
                    if (ip.isNotBlank()) {
                        val result = PublicIspInfo(ip, isp.ifBlank { fallbackIsp })
                        cachedPublicIsp = result
                        cachedPublicIspAtMs = now
                        return result
                    }
                }
            }
        } catch (_: Exception) {
            // try fallback below
        }

        // Fallback provider when ipinfo.io gives no usable answer.
        try {
            // The second service reports success in a "status" field, so a 2xx response alone is
            // not enough. The check below rejects any body whose status is not "success".
            val request = Request.Builder()
                .url("http://ip-api.com/json/?fields=status,as,isp,org,query")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use

                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                if (json.optString("status") != "success") return@use

                val ip = json.optString("query", "").trim()
                // The name is chosen in this order: the "as" value with its AS prefix removed,
                // then "isp", then "org". Trimming happens only after the choice, so an "as" value
                // of pure spaces counts as non-blank and is kept as an empty name. In that case
                // the fallback label "ISP" takes over.
                val asName = Regex("^AS\\d+\\s+").replace(json.optString("as", ""), "")
                    .ifBlank { json.optString("isp", "").ifBlank { json.optString("org", "") } }
                    .trim()

                if (ip.isNotBlank()) {
                    val result = PublicIspInfo(ip, asName.ifBlank { fallbackIsp })
                    cachedPublicIsp = result
                    cachedPublicIspAtMs = now
                    return result
                }
            }
        } catch (_: Exception) {
            // ignore; fall back to the cached value
        }

        // Both providers failed or gave no IP. The result is whatever the cache holds, which may
        // be old or null.
        return cachedPublicIsp
    }

    /**
     * Finds a public address that answers ICMP, for use as a ping target near the user's
     * connection. It tries the outbound IP itself, then nearby addresses in the same /24, then
     * public hops found by TTL-limited pings. If nothing answers, it returns the input unchanged
     * so that measurePing can still try TCP.
     */
    fun resolveReachablePublicPingHost(outboundPublicIp: String): String {
        if (outboundPublicIp.isNotBlank() && pingViaSystemIcmp(outboundPublicIp) != null) {
            return outboundPublicIp
        }

        val candidates = mutableListOf<String>()
        val octets = outboundPublicIp.split(".").mapNotNull { it.toIntOrNull() }
        if (octets.size == 4) {
            val prefix = "${octets[0]}.${octets[1]}.${octets[2]}."
            val last = octets[3]
            listOf(last - 1, last - 2, last - 3, last - 4, last + 1, 1)
                .filter { it in 1..254 && it != last }
                .distinct()
                .forEach { hostPart ->
                    candidates.add("$prefix$hostPart")
                }
        }

        candidates.forEach { candidate ->
            if (pingViaSystemIcmp(candidate) != null) return candidate
        }

        // Probe hops towards 8.8.8.8 with growing TTL and take the first public hop that answers.
        val ipRegex = Regex("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})")
        // Each TTL from 2 to 6 sends one probe that expires on the way. The "From" line of the
        // reply names the router where it expired. A hop is taken only if it is public and also
        // answers its own ping, and the probe process is destroyed before returning it.
        for (ttl in 2..6) {
            try {
                val process = ProcessBuilder(
                    "/system/bin/ping",
                    "-c", "1",
                    "-W", "1",
                    "-t", ttl.toString(),
                    "8.8.8.8"
                ).redirectErrorStream(true).start()

                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val current = line ?: continue
                    // Only reply lines that name the responding router are looked at. The first
                    // dotted quad on that line is taken as the hop address.
                    if (!current.contains("From ", ignoreCase = true)) continue
                    val match = ipRegex.find(current) ?: continue
                    val hopIp = match.value
                    if (!isPrivateOrCgnatIp(hopIp) && pingViaSystemIcmp(hopIp) != null) {
                        process.destroy()
                        return hopIp
                    }
                }
                // Waits up to 2 s for the ping process to exit, then kills it either way, so no
                // TTL probe outlives its loop turn.
                process.waitFor(2, TimeUnit.SECONDS)
                process.destroy()
            } catch (_: Exception) {
                // Continue trying with next TTL value.
            }
        }

        // Return original IP as last resort; ping pipeline will still try TCP fallback.
        return outboundPublicIp
    }

    /**
     * Returns true for 10/8, 127/8, 192.168/16, 172.16/12 and 100.64/10 addresses. Anything that
     * does not parse into four numbers also returns true, so malformed text is never picked as a
     * public hop.
     */
    private fun isPrivateOrCgnatIp(ip: String): Boolean {
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return true
        val a = parts[0]
        val b = parts[1]

        return a == 10 ||
            a == 127 ||
            (a == 192 && b == 168) ||
            (a == 172 && b in 16..31) ||
            (a == 100 && b in 64..127)
    }

    /**
     * Times one name lookup with the standard resolver and returns milliseconds to one decimal
     * place, or -1.0 if the lookup throws.
     */
    fun measureDnsResolveMs(domain: String = "google.com"): Double {
        return try {
            val start = System.nanoTime()
            InetAddress.getByName(domain)
            // Nanoseconds are turned into milliseconds and rounded to tenths. For example,
            // 12,345,678 ns becomes 12.345678 ms and then 12.3.
            val elapsed = (System.nanoTime() - start) / 1_000_000.0
            (elapsed * 10.0).roundToInt() / 10.0
        } catch (_: Exception) {
            -1.0
        }
    }

    /**
     * Reads the WebView cookie jar for the portal so native requests share the user's web login.
     * It returns an empty string when there are no cookies or the cookie manager fails, and
     * callers skip the Cookie header when the value is blank.
     */
    fun getPortalCookieHeader(url: String = BASE_URL): String {
        return try {
            CookieManager.getInstance().getCookie(url) ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Loads the diagnostic setup from the portal: login state, client details, speed servers, CSRF
     * token and locale. It returns null for a non-2xx status, a missing body, "ok" not true, or
     * any parse or network error.
     */
    fun fetchConfig(): DiagnosticConfig? {
        return try {
            // The cookie lookup key and the request URL are the same endpoint, so the login
            // session attached matches the one the portal set.
            val cookie = getPortalCookieHeader("$BASE_URL/portal/api/diagnostic-config")
            val requestBuilder = Request.Builder()
                .url("$BASE_URL/portal/api/diagnostic-config")
                .header("Accept", "application/json")
            if (cookie.isNotBlank()) {
                requestBuilder.header("Cookie", cookie)
            }
            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                // The portal signals its own failures through the "ok" flag, so a 2xx response
                // with "ok" false still gives null.
                if (!json.optBoolean("ok", false)) return null

                val clientJson = json.optJSONObject("client")
                // A missing "client" object leaves client null, as for an anonymous user. Blank
                // strings become null. package_speed_mbps becomes null when absent or JSON null,
                // so evaluateVerdict's speed-ratio check is skipped for it.
                val client = if (clientJson != null) {
                    ClientDiagInfo(
                        id = clientJson.optLong("id", 0),
                        clientCode = clientJson.optString("client_code", ""),
                        name = clientJson.optString("name", ""),
                        pppoeUsername = clientJson.optString("pppoe_username", "").ifBlank { null },
                        packageName = clientJson.optString("package_name", "").ifBlank { null },
                        packageSpeedMbps = if (clientJson.isNull("package_speed_mbps")) null
                            else clientJson.optDouble("package_speed_mbps"),
                        status = clientJson.optString("status", "").ifBlank { null }
                    )
                } else null

                val serversArr = json.optJSONArray("servers")
                val servers = mutableListOf<SpeedServer>()
                if (serversArr != null) {
                    // Each server entry must be a JSON object; a non-object makes getJSONObject
                    // throw, and the whole config becomes null. Missing string fields become empty
                    // strings, not null.
                    for (i in 0 until serversArr.length()) {
                        val s = serversArr.getJSONObject(i)
                        servers.add(
                            SpeedServer(
                                id = s.optString("id"),
                                name = s.optString("name"),
                                type = s.optString("type"),
                                pingHost = s.optString("ping_host"),
                                downloadUrl = s.optString("download_url"),
                                uploadUrl = s.optString("upload_url")
                            )
                        )
                    }
                }

                val apiLocale = json.optString("locale", "").ifBlank { null }
                // When the server sends a locale, it is saved into the app's locale setting before
                // the config is built. Every later AppLocale.t call, including the ones in this
                // class, then follows the server's choice.
                if (apiLocale != null) AppLocale.setLocale(context, apiLocale)

                // A blank server locale falls back to the locale already stored on the device. A
                // missing ISP name falls back to the fixed default label.
                DiagnosticConfig(
                    authenticated = json.optBoolean("authenticated", false),
                    locale = apiLocale ?: AppLocale.getLocale(context),
                    csrfToken = json.optString("csrf_token", ""),
                    ispName = json.optString("isp_name", "Example ISP"),
                    supportPhone = json.optString("support_phone", "").ifBlank { null },
                    client = client,
                    servers = servers
                )
            }
        } catch (_: Exception) {
            // Any exception, including malformed JSON or a network failure, gives null. Callers
            // must treat null as "config unavailable".
            null
        }
    }

    /**
     * Builds a point-in-time view of the current Wi-Fi link: SSID, signal, speed, band and
     * standard, local, gateway and DNS IPv4 addresses, and how many other access points share its
     * channel. When the active network is not Wi-Fi, the defaults below are returned unchanged,
     * with a frequency of 0 and so a channel of 0.
     */
    fun collectWifiSnapshot(): WifiSnapshot {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val activeNetwork = cm.activeNetwork
        val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // Both flags come from the active network only. A phone on mobile data with Wi-Fi also on
        // is reported as not on Wi-Fi.
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        // These defaults describe a disconnected state. RSSI -100 sits below every signal
        // threshold used later, so a missing reading always scores as weakest.
        var ssid = AppLocale.t(context, "Wi-Fi সংযুক্ত নয়", "Wi-Fi Disconnected")
        var rssi = -100
        var bssid = ""
        var linkSpeed = 0
        var frequency = 0
        var wifiStandard = "Wi-Fi"
        var localIp = ""
        var gatewayIp = ""
        var dnsIp = ""

        if (isWifi) {
            val connInfo = wifiManager.connectionInfo
            ssid = connInfo?.ssid?.replace("\"", "") ?: ""
            // The platform can report the SSID as "<unknown ssid>" or blank, for example without
            // location access. Both cases are replaced with a generic label instead of being
            // shown.
            if (ssid.isBlank() || ssid == "<unknown ssid>") ssid = "Wi-Fi Connected"
            bssid = connInfo?.bssid ?: ""
            rssi = connInfo?.rssi ?: -100
            linkSpeed = connInfo?.linkSpeed ?: 0
            frequency = connInfo?.frequency ?: 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && connInfo != null) {
                // On API 30 and above, the reported standard maps directly to a generation label.
                // An unrecognised value falls back on band: below 5000 MHz gives "Wi-Fi 4",
                // otherwise "Wi-Fi 5".
                wifiStandard = when (connInfo.wifiStandard) {
                    ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                    ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                    ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                    ScanResult.WIFI_STANDARD_LEGACY -> "Wi-Fi 3"
                    ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                    else -> if (frequency < 5000) "Wi-Fi 4" else "Wi-Fi 5"
                }
            } else {
                // Below API 30, the generation is guessed. A link of 900 Mbps or more is "Wi-Fi
                // 6", any 5 GHz link is "Wi-Fi 5", and the rest are "Wi-Fi 4". For example, 866
                // Mbps at 5180 MHz gives "Wi-Fi 5".
                wifiStandard = when {
                    linkSpeed >= 900 -> "Wi-Fi 6"
                    frequency >= 5000 -> "Wi-Fi 5"
                    else -> "Wi-Fi 4"
                }
            }

            // The local address is the first non-loopback IPv4 address on the link. IPv6 addresses
            // are skipped so that later pings and the router probe get a dotted quad.
            activeNetwork?.let { cm.getLinkProperties(it) }?.let { lp ->
                localIp = lp.linkAddresses
                    .firstNotNullOfOrNull { (it.address as? Inet4Address)?.takeIf { addr -> !addr.isLoopbackAddress } }
                    ?.hostAddress ?: ""
                // The gateway comes only from a default route with an IPv4 next hop. A colon in
                // the text marks IPv6 and is skipped.
                gatewayIp = lp.routes
                    .firstNotNullOfOrNull { route ->
                        if (route.isDefaultRoute) route.gateway?.hostAddress?.takeIf { !it.contains(":") } else null
                    } ?: ""
                // The first IPv4 DNS server is used. This is the address pinged later as the ISP
                // DNS.
                dnsIp = lp.dnsServers
                    .firstNotNullOfOrNull { it.hostAddress?.takeIf { host -> !host.contains(":") } } ?: ""
            }

            // When link properties give no IPv4 gateway or DNS, the DHCP lease is read instead. A
            // value of zero means the field is unset and is ignored.
            if (gatewayIp.isBlank()) {
                @Suppress("DEPRECATION")
                val dhcpInfo = wifiManager.dhcpInfo
                if (dhcpInfo != null && dhcpInfo.gateway != 0) gatewayIp = intToIp(dhcpInfo.gateway)
            }
            if (dnsIp.isBlank()) {
                @Suppress("DEPRECATION")
                val dhcpInfo = wifiManager.dhcpInfo
                if (dhcpInfo != null && dhcpInfo.dns1 != 0) dnsIp = intToIp(dhcpInfo.dns1)
            }
        }

        // The channel is worked out from the frequency before scanning. A frequency of 0 gives
        // channel 0, and the channel > 0 test below then keeps the neighbour count at 0.
        val channel = freqToChannel(frequency)
        var nearbyOnSameChannel = 0
        // Scan results are read only with location or nearby-Wi-Fi permission. Without it the
        // neighbour count stays 0 and the load label reads "Low (0)".
        if (hasLocationOrWifiScanPermission()) {
            try {
                val scanResults = wifiManager.scanResults ?: emptyList()
                // Counts scan entries on the same channel whose BSSID differs from the connected
                // one. The phone's own access point is not counted, while other radios of the same
                // router are.
                scanResults.forEach { sr ->
                    if (sr.BSSID != bssid && freqToChannel(sr.frequency) == channel && channel > 0) {
                        nearbyOnSameChannel++
                    }
                }
            } catch (_: Exception) {
                // Keep diagnostics usable even when neighbor Wi-Fi scan is unavailable.
            }
        }

        // Five or more neighbours is High and two to four is Medium. For example, 3 neighbours
        // gives "Medium (3)". evaluateVerdict uses its own threshold of 4 on the raw count, not
        // this label.
        val load = when {
            nearbyOnSameChannel >= 5 -> "High ($nearbyOnSameChannel)"
            nearbyOnSameChannel >= 2 -> "Medium ($nearbyOnSameChannel)"
            else -> "Low ($nearbyOnSameChannel)"
        }

        return WifiSnapshot(
            isWifiConnected = isWifi,
            isInternetValidated = hasInternet,
            ssid = ssid,
            bssid = bssid,
            rssiDbm = rssi,
            linkSpeedMbps = linkSpeed,
            frequencyMhz = frequency,
            channel = channel,
            wifiStandardLabel = wifiStandard,
            localIp = localIp,
            gatewayIp = gatewayIp,
            dnsIp = dnsIp,
            nearbyOnSameChannel = nearbyOnSameChannel,
            channelLoadLabel = load
        )
    }

    /**
     * Reads one snapshot of memory, storage, battery, power-saver, thermal and Bluetooth state.
     * evaluateVerdict later uses it to flag phone-side causes.
     */
    fun collectDeviceHealth(): DeviceHealth {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)

        // Used RAM is the share of total not reported as available, clamped to 0..100. For
        // example, 4096 MB total with 1024 MB available gives 75. A zero total gives 0 instead of
        // dividing by zero.
        val ramUsedPct = if (mi.totalMem > 0) {
            ((mi.totalMem - mi.availMem).toDouble() / mi.totalMem * 100.0).roundToInt().coerceIn(0, 100)
        } else 0

        // Available memory in whole MiB, rounded down. For example, 1,610,612,736 bytes gives
        // 1536.
        val ramAvailMb = (mi.availMem / (1024 * 1024)).coerceAtLeast(0)
        // Total RAM in GiB, rounded to one decimal place. For example, 3,800,000,000 bytes is
        // about 3.54 GiB and becomes 3.5.
        val ramTotalGb = ((mi.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)) * 10.0).roundToInt() / 10.0

        // Free space is measured on the data partition, counting only blocks available to apps, in
        // GiB to one decimal place.
        val statFs = StatFs(Environment.getDataDirectory().path)
        val freeBytes = statFs.availableBlocksLong * statFs.blockSizeLong
        val storageFreeGb = ((freeBytes / (1024.0 * 1024.0 * 1024.0)) * 10.0).roundToInt() / 10.0

        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The battery capacity is clamped to 0..100, so an error value from the property read
        // shows up as 0 rather than a negative number.
        val batteryPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100)

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val batterySaver = pm.isPowerSaveMode
        // NONE and LIGHT map to "Normal", MODERATE to "Warm", and every more severe status to
        // "Hot". Below API 29 the label is always "Normal". evaluateVerdict matches the exact text
        // "Hot", so the two must stay in step.
        val thermalLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (pm.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE,
                PowerManager.THERMAL_STATUS_LIGHT -> "Normal"
                PowerManager.THERMAL_STATUS_MODERATE -> "Warm"
                else -> "Hot"
            }
        } else "Normal"

        // Bluetooth counts as on only when the adapter exists and reports enabled. A missing
        // service, a missing adapter or any exception all give false.
        val btOn = try {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            btManager?.adapter?.isEnabled == true
        } catch (_: Exception) {
            false
        }

        return DeviceHealth(
            ramUsedPct = ramUsedPct,
            freeRamMb = ramAvailMb,
            totalRamGb = ramTotalGb,
            freeStorageGb = storageFreeGb,
            batteryPct = batteryPct,
            isBatterySaver = batterySaver,
            isBluetoothOn = btOn,
            thermalStatusLabel = thermalLabel
        )
    }

    /**
     * Takes count samples against host. Each sample tries ICMP first and then a TCP connect to
     * fallbackPort, and a sample fails only when both do. Results are rounded to one decimal
     * place, and reachable is true if at least one sample succeeded.
     */
    fun measurePing(host: String, label: String, count: Int = 4, fallbackPort: Int = 53): PingStats {
        // A blank host, for example an unknown gateway, returns the unreachable result at once.
        // Its -1.0 times and 100% loss are the same sentinels used when every sample fails.
        if (host.isBlank()) {
            return PingStats(host, label, -1.0, -1.0, -1.0, 0.0, 100.0, false)
        }

        val times = mutableListOf<Double>()
        var failures = 0

        // A sample that passes by ICMP skips TCP, so one run can mix ICMP and TCP timings. TCP
        // timings also include connection setup, which makes them larger.
        repeat(count) {
            val icmp = pingViaSystemIcmp(host)
            if (icmp != null) {
                times.add(icmp)
                return@repeat
            }

            val tcp = pingViaTcp(host, fallbackPort)
            if (tcp != null) {
                times.add(tcp)
            } else {
                failures++
            }
        }

        // Covers both all-failed samples and count = 0. The repeat then runs no turns, which also
        // keeps the loss division below from seeing a zero count.
        if (times.isEmpty()) {
            return PingStats(host, label, -1.0, -1.0, -1.0, 0.0, 100.0, false)
        }

        val avg = times.average()
        val min = times.minOrNull() ?: avg
        val max = times.maxOrNull() ?: avg
        var jitter = 0.0
        // Jitter is the mean absolute difference between consecutive samples. For example, 10, 14
        // and 12 ms give differences 4 and 2, so the jitter is 3.0. A single sample keeps jitter
        // at 0.0.
        if (times.size > 1) {
            for (i in 1 until times.size) {
                jitter += abs(times[i] - times[i - 1])
            }
            jitter /= (times.size - 1)
        }

        // Loss is the share of samples where both methods failed. For example, 1 failure out of 4
        // gives 25.0.
        val loss = (failures.toDouble() / count.toDouble()) * 100.0
        return PingStats(
            host = host,
            label = label,
            avgMs = (avg * 10.0).roundToInt() / 10.0,
            minMs = (min * 10.0).roundToInt() / 10.0,
            maxMs = (max * 10.0).roundToInt() / 10.0,
            jitterMs = (jitter * 10.0).roundToInt() / 10.0,
            packetLossPct = (loss * 10.0).roundToInt() / 10.0,
            reachable = true
        )
    }

    /**
     * Runs the system ping binary once with a 1 s reply wait and reads the latency from its
     * output. It returns null on no reply, unparseable output or any process error.
     */
    private fun pingViaSystemIcmp(host: String): Double? {
        return try {
            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", host)
                .redirectErrorStream(true)
                .start()

            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            var latency: Double? = null
            while (reader.readLine().also { line = it } != null) {
                val currentLine = line ?: continue
                // The text after the last "time=" on the output is read up to the first space. For
                // example, "time=12.3 ms" gives 12.3. A line without "time=" leaves the value
                // unchanged.
                val idx = currentLine.indexOf("time=")
                if (idx != -1) {
                    val after = currentLine.substring(idx + 5)
                    val token = after.trim().split(" ")[0]
                    latency = token.toDoubleOrNull()
                }
            }

            // The child gets up to 2 s to exit after its output ends and is then destroyed, so a
            // hung ping does not leave a process behind.
            process.waitFor(2, TimeUnit.SECONDS)
            process.destroy()
            latency
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Measures a TCP connect to host:port with a 1.5 s limit, in milliseconds. A refused,
     * timed-out or failed connection gives null, so a reachable host with the port closed still
     * counts as a failure.
     */
    private fun pingViaTcp(host: String, port: Int): Double? {
        return try {
            // The clock starts before the socket address is built. Resolving a host name therefore
            // falls inside the measured time, while a literal IP adds nothing.
            val startNs = System.nanoTime()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1500)
            }
            val elapsedNs = System.nanoTime() - startNs
            elapsedNs / 1_000_000.0
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs ping, download and upload against one server in that order, calling onPhase before each
     * step and onLiveMbps with running rates. The final rates are rounded to one decimal place,
     * and a step that fails reports 0.0. The bottleneck label depends only on the download rate.
     */
    fun runSpeedTest(
        server: SpeedServer,
        onPhase: (String) -> Unit,
        onLiveMbps: (Double) -> Unit
    ): SpeedTestResult {
        onPhase(AppLocale.t(context, "Ping মাপা হচ্ছে...", "Measuring ping..."))
        // Port 443 is used for the TCP fallback here because speed servers are reached over HTTPS,
        // unlike the default port 53 used for DNS targets.
        val pingStats = measurePing(server.pingHost, server.name, count = 4, fallbackPort = 443)

        onPhase(AppLocale.t(context, "ডাউনলোড স্পিড মাপা হচ্ছে...", "Measuring download speed..."))
        var downloadMbps = 0.0
        try {
            val request = Request.Builder()
                .url(server.downloadUrl)
                .header("Cache-Control", "no-store")
                .build()

            // The timer starts before the call, so connection setup and the server's first
            // response are counted in the download time.
            val startNs = System.nanoTime()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful || response.body == null) return@use
                val source = response.body?.byteStream()
                if (source != null) {
                    // Reads in 32 KiB chunks. A live rate is sent only after 0.15 s have passed
                    // and at most once per 180 ms, and the loop ends after 8 s even if the file is
                    // not done.
                    val buf = ByteArray(32 * 1024)
                    var read: Int
                    var totalBytes: Long = 0
                    var lastUiUpdateNs = startNs

                    while (source.read(buf).also { read = it } != -1) {
                        totalBytes += read
                        val nowNs = System.nanoTime()
                        val dtSec = (nowNs - startNs) / 1_000_000_000.0
                        // The running rate is bits over elapsed seconds, to one decimal place. For
                        // example, 2,500,000 bytes after 1.0 s gives 20.0 Mbps.
                        if (dtSec > 0.15 && nowNs - lastUiUpdateNs > 180_000_000L) {
                            val liveMbps = ((totalBytes * 8.0) / (dtSec * 1_000_000.0) * 10.0).roundToInt() / 10.0
                            onLiveMbps(liveMbps)
                            lastUiUpdateNs = nowNs
                        }
                        // The time cap is checked after each chunk, so a read that blocks past 8 s
                        // still completes before the loop exits.
                        if (dtSec > 8.0) break
                    }

                    // The elapsed time has a floor of 0.1 s to avoid dividing by near zero. For
                    // example, 12,500,000 bytes in 5.0 s gives 100,000,000 bits / 5,000,000 = 20.0
                    // Mbps.
                    val totalSec = ((System.nanoTime() - startNs) / 1_000_000_000.0).coerceAtLeast(0.1)
                    downloadMbps = ((totalBytes * 8.0) / (totalSec * 1_000_000.0) * 10.0).roundToInt() / 10.0
                    onLiveMbps(downloadMbps)
                }
            }
        } catch (_: Exception) {
            // Keep whatever download speed was measured before the failure.
        }

        onPhase(AppLocale.t(context, "আপলোড স্পিড মাপা হচ্ছে...", "Measuring upload speed..."))
        // 3 MiB, which is 3,145,728 bytes or 25,165,824 bits. For example, a 2.0 s upload gives
        // about 12.58 Mbps, shown as 12.6.
        val uploadBytes = 3 * 1024 * 1024
        var uploadMbps = 0.0
        try {
            val uploadStartNs = System.nanoTime()
            var lastUiNs = uploadStartNs
            // Streams the body from one reused 16 KiB buffer filled with the byte 1, so no 3 MiB
            // array is ever held in memory. contentLength matches the total bytes written.
            val uploadBody = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaTypeOrNull()
                override fun contentLength() = uploadBytes.toLong()

                override fun writeTo(sink: okio.BufferedSink) {
                    // Live rates here count bytes handed to the sink, and data can be buffered
                    // before it leaves the device, so early readings can run above the final
                    // value.
                    val buffer = ByteArray(16 * 1024) { 1 }
                    var written = 0
                    while (written < uploadBytes) {
                        val chunk = minOf(buffer.size, uploadBytes - written)
                        sink.write(buffer, 0, chunk)
                        written += chunk
                        val nowNs = System.nanoTime()
                        // Throttled like the download, with at least 180 ms between updates and
                        // none until 0.1 s have passed. The timestamp advances even when the 0.1 s
                        // guard suppresses the report.
                        if (nowNs - lastUiNs > 180_000_000L) {
                            val elapsed = (nowNs - uploadStartNs) / 1_000_000_000.0
                            if (elapsed > 0.1) {
                                val liveMbps = ((written * 8.0) / (elapsed * 1_000_000.0) * 10.0).roundToInt() / 10.0
                                onLiveMbps(liveMbps)
                            }
                            lastUiNs = nowNs
                        }
                    }
                }
            }

            // Each server names its own upload endpoint. Only a 2xx response records a rate;
            // otherwise upload stays 0.0.
            val req = Request.Builder().url(server.uploadUrl).post(uploadBody).build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                // The final rate uses the full 3 MiB over the time until the response arrives,
                // which includes the server's processing time, with a 0.1 s floor.
                val totalSec = ((System.nanoTime() - uploadStartNs) / 1_000_000_000.0).coerceAtLeast(0.1)
                uploadMbps = ((uploadBytes * 8.0) / (totalSec * 1_000_000.0) * 10.0).roundToInt() / 10.0
                onLiveMbps(uploadMbps)
            }
        } catch (_: Exception) {
            // Keep whatever upload speed was measured before the failure.
        }

        // A download of 0.1 Mbps or less counts as a failure, 5 Mbps or less as slow, and anything
        // faster as normal. Upload does not affect the label.
        val status = when {
            downloadMbps <= 0.1 -> AppLocale.t(context, "সংযোগ ব্যর্থ", "Connection failed")
            downloadMbps < 5.0 -> AppLocale.t(context, "ধীরগতি", "Slow")
            else -> AppLocale.t(context, "স্বাভাবিক", "Normal")
        }

        return SpeedTestResult(
            serverName = server.name,
            pingMs = pingStats.avgMs,
            jitterMs = pingStats.jitterMs,
            downloadMbps = downloadMbps,
            uploadMbps = uploadMbps,
            bottleneckLabel = status
        )
    }

    /**
     * Estimates real Wi-Fi throughput between phone and router. It scales the PHY link rate by
     * band, signal and gateway jitter, then may raise the estimate using a direct HTTP probe of
     * the router. Latency and jitter are copied from the gateway ping passed in, not measured
     * here.
     */
    fun measureWifiRouterSpeed(
        wifi: WifiSnapshot,
        gatewayPing: PingStats
    ): WifiRouterSpeedResult {
        // When not on Wi-Fi, zeros and "not connected" labels are returned. No probe runs and no
        // estimate is made.
        if (!wifi.isWifiConnected) {
            return WifiRouterSpeedResult(
                phyLinkMbps = 0,
                estimatedRealMbps = 0.0,
                avgLatencyMs = gatewayPing.avgMs,
                jitterMs = gatewayPing.jitterMs,
                bandLabel = "Disconnected",
                signalQualityLabel = AppLocale.t(context, "সংযুক্ত নয়", "Not connected"),
                speedVerdict = AppLocale.t(context, "Wi-Fi বিচ্ছিন্ন", "Wi-Fi Disconnected")
            )
        }

        // A negative link speed is clamped to 0, which makes the whole scaled estimate 0.0.
        val link = wifi.linkSpeedMbps.coerceAtLeast(0)
        val freq = wifi.frequencyMhz
        // 4900 MHz and above is treated as 5 GHz. This is a looser bound than the 5170 MHz start
        // used by freqToChannel.
        val is5ghz = freq >= 4900
        val band = if (is5ghz) "5 GHz" else "2.4 GHz"
        // The factors are fixed weights. Efficiency is 0.62 on 5 GHz and 0.50 on 2.4 GHz, signal
        // gives 1.0, 0.85, 0.65 or 0.40 in RSSI steps, and gateway jitter above 20 ms multiplies
        // by 0.75.
        val efficiency = if (is5ghz) 0.62 else 0.50
        val rssiFactor = when {
            wifi.rssiDbm >= -60 -> 1.0
            wifi.rssiDbm >= -70 -> 0.85
            wifi.rssiDbm >= -78 -> 0.65
            else -> 0.40
        }
        val jitterFactor = if (gatewayPing.jitterMs > 20) 0.75 else 1.0
        // For example, a 433 Mbps link at 5 GHz with -65 dBm and 5 ms jitter gives 433 × 0.62 ×
        // 0.85 × 1.0 = 228.191, which becomes 228.2.
        var estimated = (link * efficiency * rssiFactor * jitterFactor * 10.0).roundToInt() / 10.0

        val gatewayIp = wifi.gatewayIp.trim()
        // The router probe is skipped when no gateway is known or when it is the all-zero address.
        if (gatewayIp.isNotEmpty() && gatewayIp != "0.0.0.0") {
            try {
                var probeBytes = 0L
                val probeStartNs = System.nanoTime()
                // Two plain GETs to the router's root page are made and every body byte is summed,
                // whatever the HTTP status. "Connection: close" makes each request open a fresh
                // connection.
                for (i in 0 until 2) {
                    val request = Request.Builder()
                        .url("http://$gatewayIp/")
                        .header("Connection", "close")
                        .build()
                    httpClient.newCall(request).execute().use { response ->
                        // Even error pages from router provide throughput sample.
                        val bytes = response.body?.bytes()?.size ?: 0
                        probeBytes += bytes.toLong()
                    }
                }
                // The elapsed time has a floor of 0.02 s so a very fast local reply cannot blow up
                // the rate.
                val probeSec = ((System.nanoTime() - probeStartNs) / 1_000_000_000.0).coerceAtLeast(0.02)
                // Pages of 64,000 bytes or less are too small for a usable rate and are ignored.
                // For example, 200,000 bytes in 0.1 s gives 16.0 Mbps.
                if (probeBytes > 64_000) {
                    val routerReachableMbps = ((probeBytes * 8.0) / (probeSec * 1_000_000.0) * 10.0)
                        .roundToInt() / 10.0
                    // The probe can only raise the formula's estimate, never lower it, and any
                    // probe rate of 0.5 Mbps or less is dropped.
                    if (routerReachableMbps > 0.5) {
                        estimated = maxOf(estimated, routerReachableMbps)
                    }
                }
            } catch (_: Exception) {
                // Router web probe can be blocked on some routers; keep estimated value.
            }
        }

        // These RSSI steps (-58, -68, -75) differ from the factor steps above. For example, -66
        // dBm is "Good" here but took the 0.85 factor in the estimate.
        val signalLabel = when {
            wifi.rssiDbm >= -58 -> AppLocale.t(context, "খুব ভালো", "Excellent")
            wifi.rssiDbm >= -68 -> AppLocale.t(context, "ভালো", "Good")
            wifi.rssiDbm >= -75 -> AppLocale.t(context, "মাঝারি", "Fair")
            else -> AppLocale.t(context, "দুর্বল", "Weak")
        }

        // A signal below -75 dBm forces the slow verdict whatever the estimate. Otherwise below 12
        // Mbps is slow, below 35 is moderate and the rest is fast.
        val verdict = when {
            estimated < 12.0 || wifi.rssiDbm < -75 -> AppLocale.t(context, "Wi-Fi রাউটার লিংক ধীর", "Slow Wi-Fi Link")
            estimated < 35.0 -> AppLocale.t(context, "মাঝারি Wi-Fi স্পিড", "Moderate Wi-Fi Speed")
            else -> AppLocale.t(context, "দ্রুতগতির Wi-Fi লিংক", "Fast Wi-Fi Link")
        }

        return WifiRouterSpeedResult(
            phyLinkMbps = link,
            estimatedRealMbps = estimated,
            avgLatencyMs = gatewayPing.avgMs,
            jitterMs = gatewayPing.jitterMs,
            bandLabel = band,
            signalQualityLabel = signalLabel,
            speedVerdict = verdict
        )
    }

    /**
     * Turns the measurements into a list of issues and one overall tag. Each issue carries a side
     * ("AT HOME" or "ISP"), a severity ("bad" or "warn"), a localised message and a fix. Some
     * warnings are listed without setting a side flag, and the final tag gives ISP precedence over
     * home.
     */
    fun evaluateVerdict(
        wifi: WifiSnapshot,
        device: DeviceHealth,
        gatewayPing: PingStats,
        ispDnsPing: PingStats,
        googlePing: PingStats,
        speed: SpeedTestResult?,
        packageSpeedMbps: Double?,
        wifiRouterSpeed: WifiRouterSpeedResult? = null
    ): DiagnosticVerdict {
        // The flags decide the final tag, not the issue list. Moderate signal, Bluetooth on 2.4
        // GHz and battery saver add warnings without moving the tag away from "OK".
        val issues = mutableListOf<DiagnosticIssue>()
        var hasHomeIssue = false
        var hasIspIssue = false

        // The Wi-Fi-specific checks run only when on Wi-Fi. The device, upstream and speed checks
        // below run in both cases.
        if (!wifi.isWifiConnected) {
            issues.add(
                DiagnosticIssue(
                    "AT HOME",
                    "bad",
                    AppLocale.t(context, "ফোন Wi-Fi এর সাথে সংযুক্ত নয়", "Phone is not connected to Wi-Fi"),
                    AppLocale.t(context, "ফোনের Wi-Fi চালু করে আপনার বাসার রাউটারে সংযুক্ত করুন।", "Turn on Wi-Fi and connect to your home router.")
                )
            )
            hasHomeIssue = true
        } else {
            // Below -75 dBm is flagged as bad. From -75 down to -67 exclusive, that is -75..-68,
            // only a warning is added and no flag is set.
            if (wifi.rssiDbm < -75) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "bad",
                        AppLocale.t(context, "Wi-Fi সিগন্যাল খুব দুর্বল (${wifi.rssiDbm} dBm)", "Wi-Fi signal is very weak (${wifi.rssiDbm} dBm)"),
                        AppLocale.t(context, "রাউটারের কাছাকাছি আসুন অথবা দেয়াল/বাধা এড়িয়ে বসুন।", "Move closer to the router or avoid thick walls.")
                    )
                )
                hasHomeIssue = true
            } else if (wifi.rssiDbm < -67) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "warn",
                        AppLocale.t(context, "Wi-Fi সিগন্যাল মাঝারি (${wifi.rssiDbm} dBm)", "Wi-Fi signal is moderate (${wifi.rssiDbm} dBm)"),
                        AppLocale.t(context, "ভালো স্পিডের জন্য রাউটারের একটু কাছে অবস্থান করুন।", "Move slightly closer to the router for better speed.")
                    )
                )
            }

            // An unreachable gateway or more than 15% loss is bad. A reachable gateway averaging
            // above 20 ms is a warning that still sets the home flag.
            if (gatewayPing.packetLossPct > 15 || !gatewayPing.reachable) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "bad",
                        AppLocale.t(context, "রাউটারে সংযোগ/প্যাকেট ড্রপ হচ্ছে", "Router packet loss or unreachable"),
                        AppLocale.t(context, "রাউটারটি রিস্টার্ট (বন্ধ করে ৩০ সেকেন্ড পর চালু) করুন।", "Restart your router (unplug for 30 seconds and plug back in).")
                    )
                )
                hasHomeIssue = true
            } else if (gatewayPing.avgMs > 20) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "warn",
                        AppLocale.t(context, "রাউটার পিং বেশি (${gatewayPing.avgMs} ms)", "High router ping (${gatewayPing.avgMs} ms)"),
                        AppLocale.t(context, "অনেক ডিভাইস একসাথে চলছে বা Wi-Fi চ্যানেলে ভিড় আছে।", "Too many active devices or Wi-Fi channel congestion.")
                    )
                )
                hasHomeIssue = true
            }

            // Four or more other access points on the same channel count as home congestion. This
            // is a lower bar than the "High" label, which needs five.
            if (wifi.nearbyOnSameChannel >= 4) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "warn",
                        AppLocale.t(context, "আশেপাশের Wi-Fi চ্যানেলে ভিড় (${wifi.nearbyOnSameChannel}টি নেটওয়ার্ক)", "Nearby Wi-Fi channel congestion (${wifi.nearbyOnSameChannel} networks)"),
                        AppLocale.t(context, "রাউটার সেটিংস থেকে 2.4GHz চ্যানেল 1, 6 বা 11-এ পরিবর্তন করুন।", "Switch your 2.4 GHz router channel to 1, 6, or 11.")
                    )
                )
                hasHomeIssue = true
            }

            val freq = wifi.frequencyMhz
            // The test is on the raw frequency, 2400..2500 MHz, so it applies to every 2.4 GHz
            // channel including 14.
            if (freq in 2400..2500 && device.isBluetoothOn) {
                issues.add(
                    DiagnosticIssue(
                        "AT HOME",
                        "warn",
                        AppLocale.t(context, "2.4 GHz Wi-Fi এর সাথে Bluetooth চালু আছে", "Bluetooth is ON while on 2.4 GHz Wi-Fi"),
                        AppLocale.t(context, "Bluetooth অপ্রয়োজনীয় হলে বন্ধ রাখুন, এতে Wi-Fi স্পিড বাড়বে।", "Turn off Bluetooth when not needed to improve Wi-Fi speed.")
                    )
                )
            }
        }

        // Battery saver is only a warning and does not set the home flag.
        if (device.isBatterySaver) {
            issues.add(
                DiagnosticIssue(
                    "AT HOME",
                    "warn",
                    AppLocale.t(context, "ফোনে Battery Saver চালু আছে", "Battery Saver is ON"),
                    AppLocale.t(context, "Battery Saver চালু থাকলে ফোন নেটওয়ার্ক ও অ্যাপ ধীরগতির করে দেয়।", "Battery Saver throttles background network and CPU performance.")
                )
            )
        }

        // Depends on collectDeviceHealth's exact "Hot" label. RAM of 90% or more also triggers it.
        if (device.ramUsedPct >= 90 || device.thermalStatusLabel == "Hot") {
            issues.add(
                DiagnosticIssue(
                    "AT HOME",
                    "warn",
                    AppLocale.t(context, "ফোন গরম বা RAM (${device.ramUsedPct}%) প্রায় পূর্ণ", "Phone is hot or RAM (${device.ramUsedPct}%) is nearly full"),
                    AppLocale.t(context, "ব্যাকগ্রাউন্ডের অপ্রয়োজনীয় অ্যাপ বন্ধ করুন।", "Close unused background apps.")
                )
            )
            hasHomeIssue = true
        }

        // Blames the ISP only when the router answered: the upstream target unreachable, or 50% or
        // more loss, means a "bad" ISP issue. Otherwise a gateway under 15 ms with upstream above
        // 95 ms is an ISP latency warning.
        if (gatewayPing.reachable && (!googlePing.reachable || googlePing.packetLossPct >= 50.0)) {
            issues.add(
                DiagnosticIssue(
                    "ISP",
                    "bad",
                    AppLocale.t(context, "রাউটার ঠিক আছে, কিন্তু ইন্টারনেট লাইন পাচ্ছে না", "Router is OK, but no internet upstream"),
                    AppLocale.t(context, "সমস্যাটি ISP লাইনের দিকে। সরাসরি সাপোর্টে রিপোর্ট পাঠান।", "Issue is on the ISP line. Send this report to ISP support.")
                )
            )
            hasIspIssue = true
        } else if (gatewayPing.reachable && gatewayPing.avgMs < 15.0 && googlePing.avgMs > 95.0) {
            // Treat upstream-only latency degradation as ISP issue, not home-device issue.
            issues.add(
                DiagnosticIssue(
                    "ISP",
                    "warn",
                    AppLocale.t(context, "ISP আপস্ট্রিম ল্যাটেন্সি বেশি (${googlePing.avgMs} ms)", "High ISP upstream latency (${googlePing.avgMs} ms)"),
                    AppLocale.t(context, "রাউটার ঠিক আছে, ISP লাইনে পিং বেশি পাওয়া যাচ্ছে।", "Your router is fine; high ping is on the ISP upstream.")
                )
            )
            hasIspIssue = true
        }

        // A DNS server that does not answer while the router does is charged to the ISP. A blank
        // DNS address gives an unreachable ping and trips this too.
        if (gatewayPing.reachable && !ispDnsPing.reachable) {
            issues.add(
                DiagnosticIssue(
                    "ISP",
                    "bad",
                    AppLocale.t(context, "ISP DNS সার্ভার রেসপন্স করছে না", "ISP DNS server is not responding"),
                    AppLocale.t(context, "সাপোর্টে রিপোর্ট পাঠান অথবা রাউটারে DNS 1.1.1.1 / 8.8.8.8 সেট করুন।", "Report to support or set router DNS to 1.1.1.1 / 8.8.8.8.")
                )
            )
            hasIspIssue = true
        }

        // The speed-ratio check needs a speed result, a positive package speed and a positive
        // measured download. A failed test or a client without package data skips it.
        if (speed != null && packageSpeedMbps != null && packageSpeedMbps > 0.0 && speed.downloadMbps > 0.0) {
            val ratio = speed.downloadMbps / packageSpeedMbps
            val estimateRealWifi = wifiRouterSpeed?.estimatedRealMbps ?: 0.0
            // The router counts as a bottleneck when the Wi-Fi estimate is known and under 70% of
            // the package speed. Without a router result the estimate is 0.0 and this stays false.
            val routerBottlenecked = estimateRealWifi > 0.0 && estimateRealWifi < packageSpeedMbps * 0.7
            // Only downloads under half the package speed are judged. For example, 20 Mbps on a 50
            // Mbps package gives a ratio of 0.4.
            if (ratio < 0.5) {
                // The home router is blamed only if its estimate is also no more than 1.4 × the
                // measured download. With 20 Mbps measured, an estimate of 25 (at most 28) is
                // blamed on the router. An estimate of 30 moves on to the ISP test, which needs
                // RSSI of -68 or better and a gateway at 12 ms or less. Otherwise it ends as a
                // weak Wi-Fi warning.
                if (routerBottlenecked && estimateRealWifi <= speed.downloadMbps * 1.4) {
                    issues.add(
                        DiagnosticIssue(
                            "AT HOME",
                            "bad",
                            AppLocale.t(
                                context,
                                "Wi-Fi রাউটার স্পিড সীমিত (~${estimateRealWifi} Mbps, লিংক ${wifiRouterSpeed?.phyLinkMbps ?: 0} Mbps)",
                                "Wi-Fi router speed is bottlenecked (~${estimateRealWifi} Mbps, link ${wifiRouterSpeed?.phyLinkMbps ?: 0} Mbps)"
                            ),
                            AppLocale.t(context, "রাউটারের 5 GHz ব্যান্ড ব্যবহার করুন বা রাউটারের কাছাকাছি যান।", "Switch to 5 GHz Wi-Fi or move closer to the router.")
                        )
                    )
                    hasHomeIssue = true
                } else if (wifi.rssiDbm >= -68 && gatewayPing.avgMs <= 12.0) {
                    issues.add(
                        DiagnosticIssue(
                            "ISP",
                            "bad",
                            AppLocale.t(
                                context,
                                "Wi-Fi রাউটার ঠিক আছে (~${estimateRealWifi} Mbps), কিন্তু ইন্টারনেট স্পিড কম (${speed.downloadMbps} / ${packageSpeedMbps.toInt()} Mbps)",
                                "Wi-Fi router is fast (~${estimateRealWifi} Mbps), but internet speed is low (${speed.downloadMbps} / ${packageSpeedMbps.toInt()} Mbps)"
                            ),
                            AppLocale.t(context, "সমস্যাটি ISP লাইনের দিকে। রিপোর্টটি সাপোর্টে পাঠান।", "Issue is on the ISP line. Send this report to ISP support.")
                        )
                    )
                    hasIspIssue = true
                } else {
                    issues.add(
                        DiagnosticIssue(
                            "AT HOME",
                            "warn",
                            AppLocale.t(context, "দুর্বল Wi-Fi এর কারণে স্পিড কম (${speed.downloadMbps} Mbps)", "Slow speed (${speed.downloadMbps} Mbps) due to weak Wi-Fi"),
                            AppLocale.t(context, "রাউটারের কাছে গিয়ে আবার স্পিড টেস্ট করুন।", "Move closer to the router and run the speed test again.")
                        )
                    )
                    hasHomeIssue = true
                }
            }
        }

        // Any ISP flag wins over home flags. "OK" is returned only when neither flag was set, even
        // if warnings were listed.
        val tag = when {
            hasIspIssue -> "ISP"
            hasHomeIssue -> "AT HOME"
            else -> "OK"
        }

        // Title and detail are picked by the tag text, so they must use the same three values as
        // the tag.
        val title = when (tag) {
            "ISP" -> AppLocale.t(context, "সমস্যাটি ISP লাইনের দিকে হতে পারে", "Issue appears to be on the ISP line")
            "AT HOME" -> AppLocale.t(context, "সমস্যাটি আপনার বাসার Wi-Fi বা ফোনে", "Issue is with your home Wi-Fi or phone")
            else -> AppLocale.t(context, "সবকিছু ঠিকঠাক কাজ করছে", "Everything is working normally")
        }

        val detail = when (tag) {
            "ISP" -> AppLocale.t(context, "আপনার বাসার রাউটার ঠিকমতো কাজ করছে, কিন্তু বাইরের ইন্টারনেট লাইনে বা স্পিডে সমস্যা পাওয়া গেছে। নিচের বাটনে চাপ দিয়ে সরাসরি সাপোর্টে রিপোর্ট পাঠান।", "Your router is working properly, but upstream connectivity or speed is degraded. Tap below to send this report directly to ISP support.")
            "AT HOME" -> AppLocale.t(context, "আপনার ইন্টারনেট লাইনে বড় কোনো সমস্যা পাওয়া যায়নি; Wi-Fi সিগন্যাল, চ্যানেল বা ফোনের সেটিংস ঠিক করলে সমাধান হয়ে যাবে।", "No major ISP line issue detected. Adjusting Wi-Fi placement, channel, or phone settings should resolve it.")
            else -> AppLocale.t(context, "রাউটার, Wi-Fi সিগন্যাল এবং ইন্টারনেট কানেকশন সবই স্বাভাবিক অবস্থায় আছে।", "Your router, Wi-Fi signal, and internet connection are all healthy.")
        }

        return DiagnosticVerdict(tag, title, detail, issues)
    }

    /**
     * Posts the report to the portal as a support ticket. It returns true with a confirmation that
     * includes the ticket number, or false with the server's message, a login hint with the HTTP
     * code, or the exception text.
     */
    fun submitDiagnosticTicket(
        report: FullDiagnosticReport,
        customerNote: String
    ): Pair<Boolean, String> {
        return try {
            val cookie = getPortalCookieHeader("$BASE_URL/portal/api/diagnostic-ticket")
            // The CSRF token comes from the config fetched earlier. With no config, no token
            // header is sent, and the request depends on the cookie alone.
            val csrf = report.config?.csrfToken ?: ""

            // Flattens the report into the portal's field names. A missing speed test is sent as
            // 0.0 rates and "N/A", and the customer note is left out when blank.
            val payload = JSONObject().apply {
                put("issue_tag", report.verdict.tag)
                put("summary", report.verdict.title)
                if (customerNote.isNotBlank()) put("customer_note", customerNote)
                put("wifi_ssid", report.wifi.ssid)
                put("wifi_rssi_dbm", report.wifi.rssiDbm)
                put("link_speed_mbps", report.wifi.linkSpeedMbps)
                put("frequency_mhz", report.wifi.frequencyMhz)
                put("channel", report.wifi.channel)
                put("channel_load", report.wifi.channelLoadLabel)
                put("gateway_ip", report.wifi.gatewayIp)
                put("gateway_ping_ms", report.gatewayPing.avgMs)
                put("isp_dns_ping_ms", report.ispDnsPing.avgMs)
                put("bdix_ping_ms", report.bdixPing.avgMs)
                put("google_ping_ms", report.googlePing.avgMs)
                // Packet loss and jitter are taken from the upstream ping, not the gateway ping.
                put("packet_loss_pct", report.googlePing.packetLossPct)
                put("jitter_ms", report.googlePing.jitterMs)
                put("download_mbps", report.speedTest?.downloadMbps ?: 0.0)
                put("upload_mbps", report.speedTest?.uploadMbps ?: 0.0)
                put("speedtest_server", report.speedTest?.serverName ?: "N/A")
                put("phone_ram_used_pct", report.device.ramUsedPct)
                put("battery_saver", report.device.isBatterySaver)
                put("bluetooth_on", report.device.isBluetoothOn)
                put("tested_at", report.testedAt)
            }

            // The body is UTF-8 JSON, which keeps the Bengali summary text intact.
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val requestBuilder = Request.Builder()
                .url("$BASE_URL/portal/api/diagnostic-ticket")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .post(body)
            if (cookie.isNotBlank()) requestBuilder.header("Cookie", cookie)
            if (csrf.isNotBlank()) requestBuilder.header("X-CSRF-TOKEN", csrf)

            // The body is read before the status is checked, so a server error message can be
            // shown to the user.
            httpClient.newCall(requestBuilder.build()).execute().use { response ->
                val rawBody = response.body?.string() ?: ""
                // A non-JSON body, such as an HTML login page, becomes an empty object. The result
                // then falls to the failure branch with the HTTP code message.
                val json = try {
                    JSONObject(rawBody)
                } catch (_: Exception) {
                    JSONObject()
                }

                // Success needs both a 2xx status and "ok" true. A missing ticket number leaves it
                // blank in the message.
                if (response.isSuccessful && json.optBoolean("ok", false)) {
                    val ticketNo = json.optString("ticket_number", "")
                    true to AppLocale.t(context, "টিকিট #$ticketNo সফলভাবে সাপোর্টে পাঠানো হয়েছে!", "Ticket #$ticketNo sent to ISP support!")
                } else {
                    // The server's "message" is preferred. The localised fallback is built only as
                    // the default when that field is absent.
                    val msg = json.optString(
                        "message",
                        AppLocale.t(context, "পোর্টালে লগইন করে আবার চেষ্টা করুন (HTTP ${response.code})", "Please log in to the portal and try again (HTTP ${response.code})")
                    )
                    false to msg
                }
            }
        } catch (e: Exception) {
            // Network and other exceptions end up here, and their message is added to the text
            // shown to the user.
            false to AppLocale.t(context, "রিপোর্ট পাঠানো যায়নি: ${e.message ?: "Network error"}", "Failed to send report: ${e.message ?: "Network error"}")
        }
    }

    /**
     * Draws a one-page text summary of the report and saves it as a PDF in the app cache. It
     * returns the file, or null on any failure. The document is closed in every case.
     */
    fun generatePdfReport(report: FullDiagnosticReport): File? {
        val pdfDocument = PdfDocument()
        return try {
            // The page is 595 × 842 points, the A4 size. Everything must fit on this single page
            // because no second page is ever started.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            val titlePaint = Paint().apply {
                color = Color.parseColor("#0F172A")
                textSize = 18f
                isFakeBoldText = true
            }
            val headingPaint = Paint().apply {
                color = Color.parseColor("#0284C7")
                textSize = 13f
                isFakeBoldText = true
            }
            val normalPaint = Paint().apply {
                color = Color.parseColor("#334155")
                textSize = 11f
            }

            // y is the text baseline and moves down by fixed steps: 22 or 24 after headings and 18
            // per detail line. Long text is not wrapped.
            var y = 48f
            canvas.drawText("${report.config?.ispName ?: "Example ISP"} - Network Diagnostic Report", 40f, y, titlePaint)
            y += 22f
            canvas.drawText("Tested At: ${report.testedAt}   |   Tag: [${report.verdict.tag}]", 40f, y, normalPaint)
            y += 24f

            val client = report.config?.client
            if (client != null) {
                canvas.drawText("Customer: ${client.name} (${client.clientCode})   |   PPPoE: ${client.pppoeUsername ?: "N/A"}", 40f, y, normalPaint)
                y += 18f
                canvas.drawText("Package: ${client.packageName ?: "N/A"}", 40f, y, normalPaint)
                y += 24f
            }

            canvas.drawText("Verdict: ${report.verdict.title}", 40f, y, headingPaint)
            y += 22f

            // Missing gateway or DNS addresses print as "N/A", and a missing speed test prints 0.0
            // for both rates.
            val lines = listOf(
                "Wi-Fi SSID: ${report.wifi.ssid}",
                "Signal (RSSI): ${report.wifi.rssiDbm} dBm   |   Link Speed: ${report.wifi.linkSpeedMbps} Mbps",
                "Band / Channel: ${report.wifi.frequencyMhz} MHz (Ch ${report.wifi.channel}, Load: ${report.wifi.channelLoadLabel})",
                "Gateway IP: ${report.wifi.gatewayIp.ifBlank { "N/A" }}   |   Gateway Ping: ${report.gatewayPing.avgMs} ms",
                "ISP DNS (${report.wifi.dnsIp.ifBlank { "N/A" }}) Ping: ${report.ispDnsPing.avgMs} ms",
                "BDIX Ping: ${report.bdixPing.avgMs} ms   |   Google Ping: ${report.googlePing.avgMs} ms",
                "Packet Loss: ${report.googlePing.packetLossPct}%   |   Jitter: ${report.googlePing.jitterMs} ms",
                "Speed Test: Down ${report.speedTest?.downloadMbps ?: 0.0} Mbps / Up ${report.speedTest?.uploadMbps ?: 0.0} Mbps",
                "Phone Health: RAM ${report.device.ramUsedPct}% | Battery ${report.device.batteryPct}% | Saver: ${if (report.device.isBatterySaver) "ON" else "OFF"}"
            )
            for (line in lines) {
                canvas.drawText(line, 40f, y, normalPaint)
                y += 18f
            }

            // The page must be finished before writeTo, which only writes finished pages.
            pdfDocument.finishPage(page)

            // Reports go in a "reports" folder under the cache directory, which mkdirs creates
            // when needed. The file name carries a second-resolution local timestamp.
            val reportDir = File(context.cacheDir, "reports")
            reportDir.mkdirs()
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val pdfFile = File(reportDir, "network_diagnostic_$timestamp.pdf")
            // The stream is closed by use before the document is closed in finally, so the file is
            // fully written first.
            FileOutputStream(pdfFile).use { pdfDocument.writeTo(it) }
            pdfFile
        } catch (_: Exception) {
            null
        } finally {
            // Runs on both success and failure, freeing the document's native resources.
            pdfDocument.close()
        }
    }

    /**
     * Scan results may be read with either fine location or, on API 33 and above, the nearby Wi-Fi
     * devices permission.
     */
    private fun hasLocationOrWifiScanPermission(): Boolean {
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Before API 33 there is no nearby-devices permission, so only fine location counts.
        val hasWifiDevicesPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }

        return hasFine || hasWifiDevicesPermission
    }

    private fun intToIp(ip: Int): String {
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    /**
     * Maps a centre frequency to a channel number, and returns 0 for anything outside the covered
     * ranges, including 0 MHz.
     */
    private fun freqToChannel(freqMhz: Int): Int {
        return when {
            // 2.4 GHz channels are 5 MHz apart starting at 2412. For example, 2437 MHz gives (25 /
            // 5) + 1 = 6. Channel 14 at 2484 is handled on its own.
            freqMhz in 2412..2472 -> (freqMhz - 2412) / 5 + 1
            freqMhz == 2484 -> 14
            // 5 GHz channels count 5 MHz steps from 5000. For example, 5180 MHz gives 36.
            freqMhz in 5170..5825 -> (freqMhz - 5000) / 5
            else -> 0
        }
    }
}
