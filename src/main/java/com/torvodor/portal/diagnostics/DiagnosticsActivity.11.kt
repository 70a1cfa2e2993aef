package com.torvodor.portal.diagnostics

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.torvodor.portal.R

class DiagnosticsActivity : AppCompatActivity() {

    // Views
    private lateinit var tvBluetoothAlert: TextView

    private lateinit var btnBandAll: MaterialButton
    private lateinit var btnBand24: MaterialButton
    private lateinit var btnBand5: MaterialButton
    private lateinit var channelMapView: ChannelMapView

    private lateinit var tvConnectedRouterBody: TextView
    private lateinit var tvChannelAdvice: TextView
    private lateinit var layoutNearbyList: LinearLayout

    // Wifi Radar State
    private var selectedBandFilter: String? = null // "2.4", "5", anything else shows all bands


    private fun renderNearbyResult(res: ChannelHealthResult, wifi: WifiSnapshot, device: DeviceHealth) {
        // Show conflict warning banner if on 2.4GHz and Bluetooth is ON
        val is24Ghz = wifi.frequencyMhz in 2400..2500
        // Only show Bluetooth warning if actually connected to 2.4GHz Wi-Fi and Bluetooth is ON
        tvBluetoothAlert.visibility = if (wifi.isWifiConnected && is24Ghz && device.isBluetoothOn) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Set tab counts
        val totalAps = res.nearbyAps.size
        // Band strings must match exactly; an AP with any other band value counts toward All only.
        val count24 = res.nearbyAps.count { it.band == "2.4 GHz" }
        val count5 = res.nearbyAps.count { it.band == "5 GHz" }

        btnBandAll.text = "All ($totalAps)"
        btnBand24.text = "2.4 GHz ($count24)"
        btnBand5.text = "5 GHz ($count5)"

        // Filter APs based on band selection
        val filteredAps = when (selectedBandFilter) {
            "2.4" -> res.nearbyAps.filter { it.band == "2.4 GHz" }
            "5" -> res.nearbyAps.filter { it.band == "5 GHz" }
            else -> res.nearbyAps
        }

        // Update Channel Map
        channelMapView.updateMap(
            res.currentChannel,
            wifi.ssid,
            Build.MODEL.take(10),
            filteredAps
        )

        // Connected Router Advice
        tvConnectedRouterBody.text = if (wifi.isWifiConnected) {
            "${wifi.ssid}   •   ${res.currentBand}   •   Ch ${res.currentChannel}   •   ${wifi.rssiDbm} dBm   [CONNECTED]"
        } else {
            t("কোনো Wi-Fi সংযুক্ত নেই", "Not connected to Wi-Fi")
        }

        // Clear dynamic list
        layoutNearbyList.removeAllViews()

        if (res.permissionMissing) {
            tvChannelAdvice.text =
                t("আশেপাশের Wi-Fi দেখতে উপরের লোকেশন পারমিশন বাটনে ট্যাপ করুন।",
                   "Tap the location permission button above to scan nearby Wi-Fi.")
            // Band counts, the map and the router line are already updated above; only the nearby
            // list stays empty.
            return
        }

        // Advice based on channel loads and on APs within 2 channels of the current one
        val load1 = res.channelLoads24[1] ?: 0
        val load6 = res.channelLoads24[6] ?: 0
        val load11 = res.channelLoads24[11] ?: 0
        
        // Counts over every nearby AP, not the band-filtered list, so this advice stays the same
        // whichever tab is selected. An AP conflicts when it shares the current band string and
        // sits within 2 channels: on Ch 6, APs on Ch 4 through 8 count.
        val connectedOverlapCount = res.nearbyAps.count { ap ->
            ap.band == res.currentBand && kotlin.math.abs(ap.channel - res.currentChannel) <= 2
        }

        tvChannelAdvice.text = if (connectedOverlapCount > 0) {
            t("আপনার চ্যানেল (Ch ${res.currentChannel})-এ ${connectedOverlapCount}টি রাউটার কনফ্লিক্ট করছে! করণীয়: রাউটার সেটিংস থেকে 2.4 GHz চ্যানেল ${res.best24Channel}-এ পরিবর্তন করুন (ভিড়: Ch1=$load1, Ch6=$load6, Ch11=$load11)।",
              "$connectedOverlapCount router(s) are conflicting on Ch ${res.currentChannel}! Action: Switch 2.4 GHz channel to ${res.best24Channel} in router settings (Load: Ch1=$load1, Ch6=$load6, Ch11=$load11).")
        } else {
            t("আপনার চ্যানেল (Ch ${res.currentChannel}) সম্পূর্ণ ফাঁকা ও নিরাপদ (কোনো কনফ্লিক্ট নেই)। সেরা 2.4 GHz চ্যানেল: ${res.best24Channel}।",
              "Your channel (Ch ${res.currentChannel}) is clear with zero conflicts. Best 2.4 GHz channel: ${res.best24Channel}.")
        }

        val colorText = ContextCompat.getColor(this, R.color.diag_text_primary)
        val colorMuted = ContextCompat.getColor(this, R.color.diag_text_muted)
        val colorSecondary = ContextCompat.getColor(this, R.color.diag_text_secondary)

        if (filteredAps.isEmpty()) {
            val empty = TextView(this).apply {
                text = t("এই ব্যান্ডে আশেপাশে কোনো Wi-Fi পাওয়া যায়নি।", "No nearby Wi-Fi networks in this band.")
                textSize = 12f
                setTextColor(colorMuted)
            }
            layoutNearbyList.addView(empty)
            return
        }

        // At most 18 rows are built, while the tab labels still show the full counts.
        filteredAps.take(18).forEach { ap ->
            val isOverlapping = ap.band == res.currentBand && kotlin.math.abs(ap.channel - res.currentChannel) <= 2

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_input_rounded)
                setPadding(24, 18, 24, 18)
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 14 }
            }

            val line1 = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val tvSsid = TextView(this).apply {
                text = ap.ssid
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(colorText)
                // Zero width with weight 1 lets the SSID take the leftover width and keeps the
                // badge at the right edge.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }

            val tvConflict = TextView(this).apply {
                text = if (isOverlapping) t("কনফ্লিক্ট", "CONFLICT") else t("নিরাপদ", "CLEAR")
                textSize = 10f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                setBackgroundColor(if (isOverlapping) Color.parseColor("#EF4444") else Color.parseColor("#16A34A"))
                setPadding(14, 4, 14, 4)
            }

            line1.addView(tvSsid)
            line1.addView(tvConflict)

            val tvMeta = TextView(this).apply {
                text = "${ap.band}  •  Ch ${ap.channel}  •  ${ap.rssiDbm} dBm"
                textSize = 11f
                setTextColor(colorSecondary)
                setPadding(0, 6, 0, 0)
            }

            row.addView(line1)
            row.addView(tvMeta)

            if (isOverlapping) {
                val tvAdvice = TextView(this).apply {
                    text = t("করণীয়: চ্যানেল ${res.currentChannel} বাদ দিয়ে চ্যানেল ${res.best24Channel}-এ যান অথবা 5 GHz ব্যবহার করুন।",
                             "Action: Move off Ch ${res.currentChannel} to Ch ${res.best24Channel}, or switch to 5 GHz.")
                    textSize = 11f
                    setTextColor(Color.parseColor("#D97706")) // Accent amber color
                    setPadding(0, 4, 0, 0)
                }
                row.addView(tvAdvice)
            }

            layoutNearbyList.addView(row)
        }
    }

}
