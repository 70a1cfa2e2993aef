/*
 * Bundles independent Wi-Fi and LAN diagnostics that share only the Context: a signal-to-distance
 * estimate, a subnet sweep, a nearby-channel load count, a TTL-stepped traceroute and a router
 * tier pick. The sweep runs one task per host on a 32-thread pool; each task probes, resolves a
 * name, labels the host and adds it to a shared synchronized list, which is sorted once every task
 * ends. The channel analysis reads the system's scan results and counts 2.4 GHz access points
 * around channels 1, 6 and 11. The traceroute runs the system ping once per TTL and parses its
 * text output. Both the sweep and the traceroute block the calling thread until their probes
 * finish.
 */
package com.torvodor.portal.diagnostics

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.torvodor.portal.AppLocale
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Advanced Network Diagnostic Tools
 * 
 * Features:
 * 1. Worst Location Mapper (RSSI path-loss distance estimation)
 * 2. LAN Device Scanner
 * 3. WiFi Channel Health Analyzer & Idle Channel Recommender
 * 4. IP Route Tracer (Layer 3 traceroute mapping)
 * 5. Smart Router Recommendation Engine
 */
class AdvancedNetworkTools(private val context: Context) {

    // =========================================================================
    // 1. WORST LOCATION DETECTOR (Distance Estimation)
    // =========================================================================
    /**
     * Estimates distance in meters from current location to the WiFi router/access point
     * using standard Log-Distance Path-Loss Model:
     * Distance = 10 ^ ((27.55 - (20 * log10(Freq)) + abs(RSSI)) / 25.0)
     */
    fun estimateDistanceMeters(rssiDbm: Int, frequencyMhz: Int): Double {
        // Signals at -100 dBm or weaker, and non-positive frequencies, return -1.0 as a
        // no-estimate value instead of a distance.
        if (rssiDbm <= -100 || frequencyMhz <= 0) return -1.0
        val freqLog = 20.0 * Math.log10(frequencyMhz.toDouble())
        val dist = 10.0.pow((27.55 - freqLog + abs(rssiDbm)) / 25.0)
        // Worked example: -60 dBm at 2437 MHz gives 20·log10(2437) ≈ 67.74, so (27.55 − 67.74 +
        // 60) / 25 ≈ 0.7925 and 10^0.7925 ≈ 6.20, returned as 6.2. Results are clamped to 0.3–60 m
        // before rounding.
        return (dist.coerceIn(0.3, 60.0) * 10).roundToInt() / 10.0 // Round to 1 decimal
    }

    // =========================================================================
    // 2. LAN DEVICE SCANNER
    // =========================================================================
    /**
     * Scans all connected devices on the local subnet (e.g. 192.168.1.1 to 192.168.1.254).
     * Determines device hostnames, Gateway (Router) IP, and network latency.
     */
    fun scanConnectedDevices(gatewayIp: String): List<LanDevice> {
        // Without an IPv4 address on the active network there is no subnet to sweep, so the result
        // is empty.
        val localIp = getLocalWifiIpv4() ?: return emptyList()
        val parts = localIp.split(".")
        if (parts.size != 4) return emptyList()
        
        val subnetPrefix = "${parts[0]}.${parts[1]}.${parts[2]}."
        // Up to 32 workers add to this list at the same time, which is why it is wrapped as
        // synchronized.
        val foundDevices = Collections.synchronizedList(ArrayList<LanDevice>())
        val executor = Executors.newFixedThreadPool(32) // High-speed parallel scanner

        for (i in 1..254) {
            val targetIp = "$subnetPrefix$i"
            executor.execute {
                // Timing starts before the probe, so the reported latency covers the whole probe,
                // including any TCP fallback attempts.
                val startTime = System.currentTimeMillis()
                var isReachable = (targetIp == localIp) // Always include local phone
                
                if (!isReachable) {
                    // ICMP probe, then TCP port probes
                    isReachable = probeHost(targetIp)
                }

                if (isReachable) {
                    // The phone itself reports 0 ms; every other reachable host reports at least 1
                    // ms, even when the probe finished within the same millisecond.
                    val pingMs = if (targetIp == localIp) 0 else (System.currentTimeMillis() - startTime).toInt().coerceAtLeast(1)
                    
                    // Resolve local friendly hostname
                    var hostname = ""
                    try {
                        // Reverse lookup: canonicalHostName returns the address text itself when
                        // no name is found, and the equality check below then leaves the hostname
                        // blank.
                        val addr = InetAddress.getByName(targetIp)
                        val resolved = addr.canonicalHostName
                        if (resolved != targetIp) hostname = resolved
                    } catch (_: Exception) {}

                    // The gateway is matched by exact string equality with the caller's gatewayIp,
                    // so it gets the router label only if that string is in the same dotted form.
                    if (targetIp == gatewayIp) {
                        hostname = if (hostname.isBlank()) "Wi-Fi Router (Gateway)" else "$hostname (Router)"
                    } else if (targetIp == localIp) {
                        hostname = AppLocale.t(context, "এই ফোন (This Device)", "This Phone")
                    } else if (hostname.isBlank()) {
                        hostname = AppLocale.t(context, "সংযুক্ত ডিভাইস", "Connected Device")
                    }

                    foundDevices.add(
                        LanDevice(
                            ip = targetIp,
                            hostname = hostname,
                            isRouter = (targetIp == gatewayIp),
                            isThisPhone = (targetIp == localIp),
                            rttMs = pingMs
                        )
                    )
                }
            }
        }

        executor.shutdown()
        // If the wait is interrupted, the method goes on to return whatever devices were added up
        // to that point.
        try {
            // Waits until every host has been probed. Each host can take up to 350 + 4 × 180 =
            // 1070 ms, and 254 hosts on 32 threads run in about 8 rounds.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {}

        // Sorts the router first, then this phone, then by the last octet as a number, so .2 comes
        // before .10; a non-numeric octet sorts last as 999.
        return foundDevices.sortedWith(compareBy<LanDevice> { !it.isRouter }
            .thenBy { !it.isThisPhone }
            .thenBy { it.ip.substringAfterLast(".").toIntOrNull() ?: 999 })
    }

    /**
     * Returns true on the first sign of life: an ICMP or echo reply within 350 ms, otherwise a TCP
     * connect to each listed port in turn with a 180 ms timeout.
     */
    private fun probeHost(ip: String): Boolean {
        try {
            val addr = InetAddress.getByName(ip)
            if (addr.isReachable(350)) return true
        } catch (_: Exception) {}

        // Fallback socket probe for hosts with firewalls blocking ICMP
        val commonPorts = intArrayOf(80, 443, 62078, 5353)
        for (port in commonPorts) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(ip, port), 180)
                    // Returning from inside use still closes the socket before the result leaves
                    // the method.
                    return true
                }
            } catch (e: Exception) {
                // A refused connection still means the host is present and awake
                val msg = e.message?.lowercase() ?: ""
                // Matching is done on the lowercased exception message, so timeouts and other
                // failures fall through to the next port.
                if (msg.contains("refused") || msg.contains("econnrefused")) {
                    return true
                }
            }
        }
        // Reached only after the reachability check and all four ports have failed.
        return false
    }

    // =========================================================================
    // 3. WIFI CHANNEL INTERFERENCE ANALYZER
    // =========================================================================
    /**
     * Scans surrounding WiFi networks, groups them by active channel,
     * and counts interference levels to recommend clean router channels.
     */
    @SuppressLint("MissingPermission")
    fun analyzeNearbyChannels(currentFreqMhz: Int, currentBssid: String): ChannelHealthResult {
        // Frequencies at or above 5000 MHz count as 5 GHz and all others as 2.4 GHz; the same
        // split is applied to each nearby access point below.
        val currentChannel = freqToChannel(currentFreqMhz)
        val currentBand = if (currentFreqMhz >= 5000) "5 GHz" else "2.4 GHz"

        // Without scan permission, nothing is scanned: the result holds zero loads for 1, 6 and
        // 11, a recommendation of channel 1 and permissionRequired = true.
        if (!hasScanPermission()) {
            return ChannelHealthResult(
                currentChannel = currentChannel,
                currentBand = currentBand,
                best24Channel = 1,
                channelLoads24 = mapOf(1 to 0, 6 to 0, 11 to 0),
                nearbyAps = emptyList(),
                permissionRequired = true
            )
        }

        // Uses the application context when looking up WifiManager.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            // startScan only requests a scan; the results read next are whatever the system
            // currently holds, so they may come from an earlier scan.
            wm.startScan()
        } catch (_: Exception) {}

        val nearbyAps = mutableListOf<NearbyAp>()
        try {
            val results = wm.getScanResults() ?: emptyList<android.net.wifi.ScanResult>()
            for (res in results) {
                // The caller's own access point is left out by BSSID so that it does not count as
                // interference.
                if (res.BSSID == currentBssid) continue // skip self
                val ch = freqToChannel(res.frequency)
                val band = if (res.frequency >= 5000) "5 GHz" else "2.4 GHz"
                nearbyAps.add(
                    NearbyAp(
                        ssid = res.SSID?.takeIf { it.isNotBlank() } ?: "<Hidden Wi-Fi>",
                        bssid = res.BSSID ?: "",
                        rssiDbm = res.level,
                        frequencyMhz = res.frequency,
                        channel = ch,
                        band = band
                    )
                )
            }
        } catch (_: Exception) {}

        // Sort by signal strength (strongest first)
        val sortedAps = nearbyAps.sortedByDescending { it.rssiDbm }

        // Standard non-overlapping channels for 2.4 GHz
        val commonChannels = listOf(1, 6, 11)
        // Uses the load counter for each of the three channels; every AP adds 1 to each channel
        // within two of its own.
        val heatMap = mutableMapOf(1 to 0, 6 to 0, 11 to 0)

        for (ap in sortedAps) {
            // Channel 0 marks frequencies freqToChannel does not map, and those APs are left out
            // of the counts.
            if (ap.band == "2.4 GHz" && ap.channel > 0) {
                for (c in commonChannels) {
                    // 2.4GHz channels overlap within ±2 channels of each other
                    if (abs(ap.channel - c) <= 2) {
                        // Example: an AP on channel 3 adds to channel 1 only (|3−6| = 3), one on
                        // channel 4 adds to 6 only, and one on channel 6 adds to 6 only.
                        heatMap[c] = (heatMap[c] ?: 0) + 1
                    }
                }
            }
        }

        // Find cleanest channel
        val best = heatMap.minByOrNull { it.value }
        // mutableMapOf keeps insertion order and minByOrNull returns the first minimum, so ties
        // favour 1, then 6, then 11; e.g. loads {1:2, 6:0, 11:0} recommend 6.
        val recChannel = best?.key ?: 1

        return ChannelHealthResult(
            currentChannel = currentChannel,
            currentBand = currentBand,
            best24Channel = recChannel,
            channelLoads24 = heatMap,
            nearbyAps = sortedAps,
            permissionRequired = false
        )
    }

    // =========================================================================
    // 4. IP TRACE ROUTER MAPPING (Router -> ISP -> Server)
    // =========================================================================
    /**
     * Traces routing path from device to destination address by incrementing IP TTL.
     * Parses ICMP Time Exceeded responses from the ping output.
     */
    fun runTraceroute(targetHost: String, maxHops: Int = 15): List<TraceHop> {
        val hops = mutableListOf<TraceHop>()
        // The target is resolved to an IP literal once so each hop's reply address can be compared
        // with it; if resolution fails, the raw host string is used instead.
        val targetIp = try {
            InetAddress.getByName(targetHost).hostAddress ?: targetHost
        } catch (_: Exception) {
            targetHost
        }

        var consecutiveTimeouts = 0
        for (ttl in 1..maxHops) {
            val hop = probeTtlHop(targetHost, ttl, targetIp)
            // The hop is recorded before the stop checks, so the hop that reaches the target is
            // included in the result.
            hops.add(hop)

            // Stop if path is completed (reached target)
            if (hop.reachedTarget) break

            // Handle sudden timeouts
            if (hop.ip == "*") {
                // Tracing stops only once at least four hops in a row are silent and TTL has
                // reached 8; e.g. silent hops 5, 6, 7 and 8 end the trace at TTL 8, while silent
                // hops 2 to 5 do not.
                consecutiveTimeouts++
                // If firewall blocks intermediate hops completely, keep parsing until limit
                if (consecutiveTimeouts >= 4 && ttl >= 8) break
            } else {
                // Any answering hop resets the run of silent hops.
                consecutiveTimeouts = 0
            }
        }
        return hops
    }

    /**
     * Sends one packet with a 1-second wait at the given TTL, passing the host name to ping; any
     * exception turns the hop into a "*" timeout.
     */
    private fun probeTtlHop(host: String, ttl: Int, targetIp: String): TraceHop {
        return try {
            val startTime = System.nanoTime()
            // Execute standard Android ping binary with -t TTL flag
            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", "-t", "$ttl", host)
                .redirectErrorStream(true)
                .start()
            
            // stderr is merged into this stream, so error text is read through the same
            // line-parsing loop below.
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            var hopIp = "*"
            // Stays "*" when no line matches the reply pattern, which is how the caller recognizes
            // a silent hop.
            var pingTimeMs = "*"
            var reachedTarget = false

            while (reader.readLine().also { line = it } != null) {
                // The lowercased copy is used only for matching; addresses and times are taken
                // from the original line.
                val l = line!!.lowercase()
                // "from " matches both the router's "From x.x.x.x … Time to live exceeded" line
                // and the target's "bytes from" reply.
                if (l.contains("from ") || l.contains("bytes from")) {
                    // Extract IP (e.g. "From 203.0.113.2 icmp_seq=1...")
                    val ipRegex = Regex("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})")
                    val ipMatch = ipRegex.find(line!!)
                    if (ipMatch != null) {
                        hopIp = ipMatch.value
                    }

                    // Extract latency time=...
                    val timeIdx = line!!.indexOf("time=")
                    if (timeIdx != -1) {
                        // Takes the token after "time=", e.g. "time=12.3 ms" gives "12.3 ms".
                        val timeStr = line!!.substring(timeIdx + 5).trim().split(" ")[0]
                        pingTimeMs = "$timeStr ms"
                    } else {
                        val endTime = System.nanoTime()
                        // Without a reported time, the elapsed wall time since before ping started
                        // is used, which includes process start-up.
                        pingTimeMs = "${((endTime - startTime) / 1_000_000.0).roundToInt()} ms"
                    }

                    // A "bytes from" line counts as reaching the target when its address equals
                    // the resolved target, or when the line does not mention an exceeded TTL.
                    if (l.contains("bytes from") && (hopIp == targetIp || !l.contains("time to live exceeded"))) {
                        reachedTarget = true
                    }
                }
            }
            // Output has already been read to its end at this point; the wait is bounded at 2
            // seconds and destroy then ends the process.
            process.waitFor(2, TimeUnit.SECONDS)
            process.destroy()
            TraceHop(hop = ttl, ip = hopIp, rttMs = pingTimeMs, reachedTarget = reachedTarget)
        } catch (_: Exception) {
            TraceHop(hop = ttl, ip = "*", rttMs = "*", reachedTarget = false)
        }
    }

    // =========================================================================
    // 5. SMART ROUTER RECOMMENDER ENGINE
    // =========================================================================
    fun recommendRouter(
        sizeIndex: Int,
        devicesIndex: Int,
        usageIndex: Int
    ): Pair<String, String> {
        // Each index counts twice, so the score is always even; e.g. indexes 1, 1, 1 give 6.
        val score = (sizeIndex * 2) + (devicesIndex * 2) + (usageIndex * 2)

        // A size index of 2 selects the mesh tier at any score; otherwise a score of 10 or more
        // (index sum at least 5, e.g. 1, 2, 2) also does.
        return if (sizeIndex == 2 || score >= 9) {
            // High tier: Mesh = Wi-Fi 6 AX1800 / AX3000 2-Node System
            val name = AppLocale.t(context, 
                "Wi-Fi 6 Mesh সিস্টেম (AX1800 / AX3000 Dual-Node)",
                "Wi-Fi 6 Mesh System (AX1800 / AX3000 Dual-Node)")
            val reason = AppLocale.t(context,
                "বড় বাসা বা বেশি দেয়ালের জন্য একটি সাধারণ রাউটারে সিগন্যাল সব রুমে পৌঁছাবে না। ডুয়াল-নোড Mesh রাউটার নিলে প্রতিটি রুমে ফুল স্পিড ও জিরো-ড্রপ রোমিং পাবেন।",
                "A single router cannot penetrate thick walls across large homes. A dual-node Mesh system delivers full speed and seamless roaming in every room.")
            Pair(name, reason)
        } else if (score >= 5) {
            // Mid tier: Wi-Fi 6 Dual-Band Router
            val name = AppLocale.t(context,
                "ডুয়াল-ব্যান্ড Wi-Fi 6 রাউটার (AX1500 / AX1800)",
                "Dual-Band Wi-Fi 6 Router (AX1500 / AX1800)")
            // Reached for scores 6 or 8, i.e. index sums of 3 or 4 when the size index is not 2,
            // e.g. 0, 1, 2.
            val reason = AppLocale.t(context,
                "৬–১৫টি ডিভাইস ও 4K স্ট্রিমিং বা গেমিংয়ের জন্য 5 GHz + OFDMA সাপোর্টেড Wi-Fi 6 রাউটার সেরা। এটি চ্যানেলের ভিড় কমিয়ে লো-পিং নিশ্চিত করে।",
                "Ideal for 6-15 devices, 4K streaming, or gaming. 5 GHz + Wi-Fi 6 OFDMA reduces channel congestion and keeps latency low.")
            Pair(name, reason)
        } else {
            // Basic tier: AC1200 Dual-Band Router
            val name = AppLocale.t(context,
                "ডুয়াল-ব্যান্ড AC1200 গিগাবিট রাউটার (2.4 GHz + 5 GHz)",
                "Dual-Band AC1200 Gigabit Router (2.4 GHz + 5 GHz)")
            // Reached for index sums of 0 to 2, e.g. 0, 1, 1 giving a score of 4.
            val reason = AppLocale.t(context,
                "ছোট/মাঝারি বাসা ও দৈনন্দিন ব্যবহারের জন্য Gigabit পোর্টসহ ডুয়াল-ব্যান্ড রাউটার যথেষ্ট। রাউটারের কাছে 5 GHz ব্যবহার করলে দারুণ স্পিড পাবেন।",
                "Great for small to medium homes and daily browsing. Using 5 GHz near the router provides fast, interference-free speeds.")
            Pair(name, reason)
        }
    }

    // --- Private Helpers ---
    private fun getLocalWifiIpv4(): String? {
        return try {
            // Takes the active network whatever its transport and returns the first non-loopback
            // IPv4 address, in link-address order.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return null
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return null
            for (addr in linkProperties.linkAddresses) {
                val address = addr.address
                if (address is Inet4Address && !address.isLoopbackAddress) {
                    return address.hostAddress
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gates analyzeNearbyChannels, which returns a permission-required result instead of reading
     * scan results when this is false.
     */
    private fun hasScanPermission(): Boolean {
        // True if fine location is granted, or NEARBY_WIFI_DEVICES is granted on 33 and above.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED)
    }

    private fun freqToChannel(freqMhz: Int): Int {
        return when {
            // 2484 MHz lies outside the 5 MHz channel spacing, so it is mapped to 14 explicitly.
            freqMhz == 2484 -> 14
            // Example: 2437 MHz gives (2437 − 2412) / 5 + 1 = 6.
            freqMhz in 2412..2472 -> (freqMhz - 2412) / 5 + 1
            // Example: 5180 MHz gives 36 and 5825 MHz gives 165; any frequency outside all ranges,
            // including other bands, maps to 0.
            freqMhz in 5170..5825 -> (freqMhz - 5000) / 5
            else -> 0
        }
    }
}
