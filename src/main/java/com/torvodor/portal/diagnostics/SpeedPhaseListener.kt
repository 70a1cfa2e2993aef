package com.torvodor.portal.diagnostics

/**
 * Shows the current speed-test phase as step 3 of the full check, on the UI thread.
 */
internal class SpeedPhaseListener(private val activity: DiagnosticsActivity) : (String) -> Unit {
    override fun invoke(phase: String) {
        // Views may only change on the UI thread, so this can be called from any thread.
        activity.runOnUiThread { activity.tvCheckStep.text = "3/4: $phase" }
    }
}
