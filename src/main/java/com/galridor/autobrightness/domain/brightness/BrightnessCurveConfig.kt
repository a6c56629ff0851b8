package com.galridor.autobrightness.domain.brightness

/**
 * The lux → brightness curve: [minBrightness] at 0 lux rising to [maxBrightness] at [topLux],
 * held there above it.
 */
data class BrightnessCurveConfig(
    val minBrightness: Int,
    val maxBrightness: Int,
    val topLux: Int,
)
