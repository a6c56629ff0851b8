package com.galridor.autobrightness.app.runtime

/**
 * The live pipeline: whether the service is on, paused or hibernated, whether the screen is
 * handed off to the system, the circadian [scaleDynamic], and the lux EMA's last value
 * ([emaSeed], null to start afresh).
 */
data class PipelineState(
    val serviceOn: Boolean = false,
    val paused: Boolean = false,
    val hibernated: Boolean = false,
    val handedOff: Boolean = false,
    val scaleDynamic: Double = 1.0,
    val emaSeed: Double? = null,
)
