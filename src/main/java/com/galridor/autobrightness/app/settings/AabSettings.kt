/*
 * Defines the user's settings with their defaults and maps them onto the domain configurations for
 * the brightness curve and circadian scaling.
 */
package com.galridor.autobrightness.app.settings

import com.galridor.autobrightness.domain.brightness.BrightnessCurveConfig
import com.galridor.autobrightness.domain.circadian.DynamicScalingConfig

/** The user's settings; the defaults are the app's defaults. */
data class AabSettings(
    val serviceEnabled: Boolean = true,
    val curveMinBrightness: Int = 5,
    val curveMaxBrightness: Int = 255,
    val curveTopLux: Int = 5_000,
    val scalingEnabled: Boolean = true,
    val dayScale: Double = 1.0,
    val nightScale: Double = 0.6,
    val scaleTransitionFactor: Double = 1.0,
    val handoffEnabled: Boolean = true,
    val handoffLux: Int = 3_000,
    val handoffHysteresis: Double = 0.8,
)

/**
 * Passes only the three curve fields; the scale, hand-off and service fields are read elsewhere.
 */
fun AabSettings.toBrightnessCurveConfig() = BrightnessCurveConfig(
    minBrightness = curveMinBrightness,
    maxBrightness = curveMaxBrightness,
    topLux = curveTopLux,
)

fun AabSettings.toDynamicScalingConfig() = DynamicScalingConfig(
    dayScale = dayScale,
    nightScale = nightScale,
)
