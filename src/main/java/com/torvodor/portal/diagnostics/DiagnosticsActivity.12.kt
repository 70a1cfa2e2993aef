package com.torvodor.portal.diagnostics

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.torvodor.portal.R
import java.util.concurrent.ExecutorService

class DiagnosticsActivity : AppCompatActivity() {

    private lateinit var engine: NetworkDiagnosticEngine
    private lateinit var workerExecutor: ExecutorService
    private var lastReport: FullDiagnosticReport? = null
    private lateinit var btnSendToIsp: MaterialButton

    // ── Advanced Coder Tools ──────────────────────────────────────────────────
    private lateinit var advancedTools: AdvancedNetworkTools
    private lateinit var etTraceHost: EditText
    private lateinit var btnRunTrace: MaterialButton
    private lateinit var tvTraceOutput: TextView
    private lateinit var layoutTraceHops: LinearLayout

    /**
     * Runs a traceroute to the entered host (8.8.8.8 if blank) and lists the hops.
     */
    private fun runTracerouteUi() {
        val host = etTraceHost.text?.toString()?.trim()?.ifBlank { "8.8.8.8" } ?: "8.8.8.8"
        // Disabled until the worker posts its result, so only one trace runs from this button at a
        // time.
        btnRunTrace.isEnabled = false
        tvTraceOutput.text = t("${host} পর্যন্ত রুট ট্রেস চলছে...", "Tracing route to ${host}...")
        // Clears the previous run's hops so rows from different traces never mix.
        layoutTraceHops.removeAllViews()

        // The traceroute blocks, so it runs on the worker; every view change afterwards goes
        // through runOnUiThread.
        workerExecutor.execute {
            val hops = advancedTools.runTraceroute(host)
            runOnUiThread {
                // Re-enabled on both the empty and the non-empty path.
                btnRunTrace.isEnabled = true
                // An empty hop list is the only failure signal shown here.
                if (hops.isEmpty()) {
                    tvTraceOutput.text = t("Traceroute ব্যর্থ হয়েছে।", "Traceroute failed.")
                } else {
                    tvTraceOutput.text = t("মোট ${hops.size}টি হপ পাওয়া গেছে:", "Traced ${hops.size} hops to $host:")
                    hops.forEach { hop ->
                        val hopRow = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.bg_input_rounded)
                            setPadding(20, 14, 20, 14)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).also { it.bottomMargin = 10 }
                        }
                        val badge = TextView(this).apply {
                            text = "#${hop.hop}"
                            textSize = 11f
                            setTypeface(null, Typeface.BOLD)
                            setTextColor(0xFFFFFFFF.toInt())
                            // Green marks the hop that reached the target; all other hops get
                            // blue.
                            setBackgroundColor(if (hop.reachedTarget) 0xFF16A34A.toInt() else 0xFF0EA5E9.toInt())
                            setPadding(12, 4, 12, 4)
                        }
                        val ipText = TextView(this).apply {
                            text = if (hop.reachedTarget) "${hop.ip}  ✓" else hop.ip
                            textSize = 12f
                            setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@DiagnosticsActivity, R.color.diag_text_primary))
                            // Width 0 with weight 1 gives the IP the leftover space, which keeps
                            // the RTT at the row's end.
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
                                it.marginStart = 18
                            }
                        }
                        val rttText = TextView(this).apply {
                            text = hop.rttMs
                            textSize = 12f
                            setTypeface(null, Typeface.BOLD)
                            // An IP of "*" is shown red as a hop without a reply; any other IP
                            // turns the RTT green.
                            setTextColor(if (hop.ip == "*") 0xFFDC2626.toInt() else 0xFF16A34A.toInt())
                        }
                        hopRow.addView(badge)
                        hopRow.addView(ipText)
                        hopRow.addView(rttText)
                        layoutTraceHops.addView(hopRow)
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog for an optional customer note, then submits the last
     * diagnostic report as a support ticket.
     */
    private fun promptAndSendTicket() {
        // Copied to a local so the null check smart-casts, and the ticket uses this report even if
        // lastReport changes while the dialog is open.
        val report = lastReport
        if (report == null) {
            Toast.makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), Toast.LENGTH_SHORT).show()
            return
        }

        // No parent is passed because the dialog attaches the view itself.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_send_ticket, null)
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val tvDialogSubtitle = dialogView.findViewById<TextView>(R.id.tvDialogSubtitle)
        val tvDialogSummaryBadge = dialogView.findViewById<TextView>(R.id.tvDialogSummaryBadge)
        val tvDialogNoteLabel = dialogView.findViewById<TextView>(R.id.tvDialogNoteLabel)
        val etDialogNote = dialogView.findViewById<EditText>(R.id.etDialogNote)
        val btnDialogCancel = dialogView.findViewById<MaterialButton>(R.id.btnDialogCancel)
        val btnDialogSend = dialogView.findViewById<MaterialButton>(R.id.btnDialogSend)

        tvDialogTitle.text = t("ISP সাপোর্টে রিপোর্ট পাঠান", "Send Report to ISP Support")
        tvDialogSubtitle.text = t(
            "আপনার ডায়াগনস্টিক রিপোর্ট, পিং ও সিগন্যাল তথ্য সরাসরি সাপোর্ট টিকিট হিসেবে পাঠানো হবে।",
            "Your diagnostic report, ping, and signal metrics will be submitted as a support ticket."
        )
        tvDialogSummaryBadge.text = "Tag: ${report.verdict.tag}  •  Gateway: ${fmtMs(report.gatewayPing)}  •  Signal: ${report.wifi.rssiDbm} dBm"
        tvDialogNoteLabel.text = t("গ্রাহকের নোট (ঐচ্ছিক)", "Customer Note (Optional)")
        etDialogNote.hint = t("সমস্যাটি বিস্তারিত লিখুন (যেমন: রাতে স্পিড কমে যায়)...", "Describe the issue (optional)...")
        btnDialogCancel.text = t("বাতিল", "Cancel")
        btnDialogSend.text = t("টিকিট পাঠান", "Send Ticket")

        btnDialogCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnDialogSend.setOnClickListener {
            // Read before dismiss; a null note becomes an empty string.
            val customerNote = etDialogNote.text?.toString()?.trim().orEmpty()
            dialog.dismiss()

            // Stays disabled while the submission runs, so a second tap cannot send a duplicate
            // ticket.
            btnSendToIsp.isEnabled = false
            btnSendToIsp.text = t("পাঠানো হচ্ছে...", "Sending...")

            workerExecutor.execute {
                // The first result is ignored; the returned message is shown whether or not the
                // submission succeeded.
                val (_, message) = engine.submitDiagnosticTicket(report, customerNote)
                runOnUiThread {
                    btnSendToIsp.isEnabled = true
                    btnSendToIsp.text = t("ISP-তে পাঠান", "Send to ISP")
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }
}
