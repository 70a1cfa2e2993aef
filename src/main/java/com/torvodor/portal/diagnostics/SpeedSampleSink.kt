package com.torvodor.portal.diagnostics

// Live speed samples are not shown on this screen.
internal object SpeedSampleSink : (Double) -> Unit {
    /**
     * A shared no-op fills a required sample callback without keeping any state.
     */
    override fun invoke(mbps: Double) { /* samples are ignored */ }
}
