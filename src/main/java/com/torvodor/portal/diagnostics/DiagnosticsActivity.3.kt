package com.torvodor.portal.diagnostics

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.torvodor.portal.R

class DiagnosticsActivity : AppCompatActivity() {

    // ── Views ─────────────────────────────────────────────────────────────────

    private lateinit var layoutLivePingRows: LinearLayout

    // ── Live ping rows ────────────────────────────────────────────────────────

    private val pingRows = LinkedHashMap<String, PingRowHolder>()

    // ── Live ping rows ────────────────────────────────────────────────────────

    private fun buildLivePingRows() {
        // Clear both the views and the map so that calling this again rebuilds the rows instead of
        // appending duplicates, and so that every holder in pingRows points at a row that is on
        // screen.
        layoutLivePingRows.removeAllViews()
        pingRows.clear()

        // Ping targets: key, label, host to port
        val targets = listOf(
            Triple("gateway",   "Router Gateway", "192.168.0.1"   to 80),
            Triple("public_ip", "Public IP",      "—"             to 80),
            Triple("cloudflare","Cloudflare",     "cloudflare.com" to 443),
            Triple("google",    "Google",         "google.com"    to 443),
            Triple("youtube",   "YouTube",        "youtube.com"   to 443),
            Triple("imo",       "imo",            "imo.im"        to 443),
            Triple("tiktok",    "TikTok",         "tiktok.com"    to 443),
            Triple("facebook",  "Facebook",       "facebook.com"  to 443),
            Triple("google_dns","Google DNS",     "8.8.8.8"       to 53),
            Triple("cf_dns",    "Cloudflare DNS", "1.1.1.1"       to 53),
            Triple("custom",    "Custom",         ""              to 443)
        )

        // Converts dp to pixels. For example, 40dp at density 2.0 gives 80px, and toInt()
        // truncates any fraction.
        val dp = resources.displayMetrics.density
        val primaryColor = ContextCompat.getColor(this, R.color.diag_text_primary)
        val secondaryColor = ContextCompat.getColor(this, R.color.diag_text_muted)

        targets.forEach { (key, label, hostPort) ->
            val (host, port) = hostPort

            // Outer row
            val row = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (40 * dp).toInt()
                )
                orientation = LinearLayout.HORIZONTAL
                gravity     = Gravity.CENTER_VERTICAL
                // Custom ping row starts hidden
                if (key == "custom") visibility = View.GONE
            }

            // State dot
            val dot = View(this@DiagnosticsActivity).apply {
                val sz = (8 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(sz, sz).also {
                    it.marginEnd = (10 * dp).toInt()
                }
                setBackgroundColor(Color.parseColor("#94A3B8"))
            }

            // Name + host labels
            val labelBox = LinearLayout(this).apply {
                // Zero width with weight 1 lets the label box take whatever is left after the
                // fixed-width dot, sparkline and latency column.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                orientation = LinearLayout.VERTICAL
            }
            val nameView = TextView(this).apply {
                text = label
                textSize = 12f
                setTypeface(null, Typeface.BOLD)
                setTextColor(primaryColor)
            }
            val hostView = TextView(this).apply {
                text = host
                textSize = 10f
                setTextColor(secondaryColor)
            }
            labelBox.addView(nameView)
            labelBox.addView(hostView)

            // Sparkline
            val sparkline = SparklineView(this@DiagnosticsActivity).apply {
                layoutParams = LinearLayout.LayoutParams((72 * dp).toInt(), (22 * dp).toInt()).also {
                    it.marginEnd = (8 * dp).toInt()
                }
            }

            // Latency display (right side)
            val latencyView = TextView(this@DiagnosticsActivity).apply {
                // A fixed width keeps the latency column aligned across all rows, whatever the
                // text length.
                layoutParams = LinearLayout.LayoutParams((56 * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.END
                text = "-- ms"
                textSize = 12f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#16A34A"))
            }

            // The order of these calls sets the left-to-right order of the row: dot, labels,
            // sparkline, latency.
            row.addView(dot)
            row.addView(labelBox)
            row.addView(sparkline)
            row.addView(latencyView)
            layoutLivePingRows.addView(row)

            // LinkedHashMap keeps holders in the same order as the rows on screen. A repeated key
            // would replace the earlier holder while its row stayed in the layout.
            pingRows[key] = PingRowHolder(key, label, host, port, row, dot, nameView, hostView, sparkline, latencyView)
        }
    }

}
