// Stands in for the phone's network state under Robolectric (tests and the start): Wi-Fi connected
// to the home router's 2.4 GHz network on channel 6 at 192.168.0.105 (gateway 192.168.0.1, DNS
// 8.8.8.8, the addresses stubs/netns/bin/java puts on lo), the nearby networks a scan finds, the
// permissions the app asks for granted, and the phone's memory and battery. Call connectWifi before
// the activity starts.
@file:Suppress("DEPRECATION") // NetworkInfo and ScanResult.newInstance are what ShadowConnectivityManager and ShadowWifiManager take

package stubs

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.BatteryManager
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

object Device {
    const val SSID = "HomeNet"
    const val BSSID = "a4:2b:b0:5c:11:06"
    const val MAC = "02:1a:7d:4e:93:c5"
    const val IP = "192.168.0.105"
    const val GATEWAY = "192.168.0.1"
    const val DNS = "8.8.8.8"
    const val FREQUENCY = 2437 // channel 6
    const val RSSI = -58
    const val LINK_SPEED = 144

    fun connectWifi(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName(IP), 24))
            addRoute(RouteInfo(IpPrefix("192.168.0.0/24"), null, "wlan0"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(GATEWAY), "wlan0"))
            addDnsServer(InetAddress.getByName(DNS))
        })

        val wm = app.getSystemService(WifiManager::class.java)
        wm.setWifiEnabled(true)
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID(SSID)
            shadowOf(this).setBSSID(BSSID)
            shadowOf(this).setMacAddress(MAC)
            shadowOf(this).setRssi(RSSI)
            shadowOf(this).setLinkSpeed(LINK_SPEED)
            shadowOf(this).setFrequency(FREQUENCY)
            shadowOf(this).setInetAddress(InetAddress.getByName(IP))
            shadowOf(this).setNetworkId(1)
            shadowOf(this).setSupplicantState(SupplicantState.COMPLETED)
            wifiStandard = ScanResult.WIFI_STANDARD_11N
        })
        shadowOf(wm).setDhcpInfo(DhcpInfo().apply {
            ipAddress = ipv4(IP)
            gateway = ipv4(GATEWAY)
            netmask = ipv4("255.255.255.0")
            dns1 = ipv4(DNS)
            dns2 = ipv4("1.1.1.1")
            serverAddress = ipv4(GATEWAY)
            leaseDuration = 86_400
        })
        // The router's own radios first, then the neighbours: three more on channel 6, one on 7.
        shadowOf(wm).setScanResults(listOf(
            ap(SSID, BSSID, RSSI, FREQUENCY, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("$SSID-5G", "a4:2b:b0:5c:11:07", -63, 5180, ScanResult.CHANNEL_WIDTH_80MHZ),
            ap("Rahman_WiFi", "c8:3a:35:0b:4f:12", -67, 2437, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("Flat-3B", "60:32:b1:7e:20:9a", -71, 2442, ScanResult.CHANNEL_WIDTH_40MHZ),
            ap("", "9e:4f:11:d2:08:3c", -83, 2437, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("DIRECT-5C-Printer", "ae:16:2d:90:5c:01", -80, 2437, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("CafeCorner", "f4:ec:38:61:aa:70", -79, 2412, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("Office_Guest", "18:d6:c7:33:02:e4", -76, 2462, ScanResult.CHANNEL_WIDTH_20MHZ),
            ap("Neighbor-5G", "50:c7:bf:19:6b:88", -74, 5745, ScanResult.CHANNEL_WIDTH_80MHZ),
        ))

        // A phone with 4 GB of RAM (1.5 GB free) and 82 % battery.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // Only total and free memory are set here; threshold and lowMemory keep their defaults
            // of 0 and false, whereas Android's getMemoryInfo fills them in as well.
            totalMem = 4L shl 30
            availMem = 1536L shl 20
        })
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 82)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Every access point in this stub reports the same security string, WPA2-PSK with CCMP,
     * whereas a real scan gives each network its own capabilities.
     */
    private fun ap(ssid: String, bssid: String, level: Int, frequency: Int, width: Int): ScanResult =
        ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", level, frequency).apply { channelWidth = width }

    /** DhcpInfo packs an address least-significant byte first. */
    private fun ipv4(address: String) = InetAddress.getByName(address).address
        .foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (8 * i)) }
}
