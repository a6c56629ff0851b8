package com.galridor.autobrightness.app.runtime

/**
 * Receives the side effects of handoff transitions: ENTER hands brightness to Android,
 * EXIT reclaims it.
 */
fun interface HandoffSink {
    /** `toAndroid = true` when brightness was handed to the system; `false` when reclaimed. */
    fun onHandoff(toAndroid: Boolean)

    /** Fires when the displayed readout crosses the 255 boundary in either direction. */
    fun onHighBrightness(active: Boolean) {}
}
