package com.galridor.autobrightness.domain.brightness

import com.galridor.autobrightness.domain.circadian.DynamicScaleResult
import com.galridor.autobrightness.domain.circadian.DynamicScalingConfig
import kotlin.math.ln

/** The pure brightness math: the lux curve and the circadian scale. */
class BrightnessEngine {

    /**
     * The curve's brightness for [lux]: rises with ln(1 + lux) from the minimum at 0 lux to the
     * maximum at the curve's top lux, and stays there above it.
     */
    fun mapLuxToBrightness(lux: Number, cfg: BrightnessCurveConfig): Double {
        val fraction = (ln(1.0 + lux.toDouble().coerceAtLeast(0.0)) / ln(1.0 + cfg.topLux))
            .coerceAtMost(1.0)
        return cfg.minBrightness + (cfg.maxBrightness - cfg.minBrightness) * fraction
    }

    /**
     * The day scale between the morning and evening windows, the night scale between evening and
     * morning, and linear across each window; any span may wrap past midnight. Where the sun
     * never rises or sets, the day scale with 720 or more minutes of sunlight, else the night.
     */
    fun dynamicScale(
        timeContext: TimeContext,
        config: DynamicScalingConfig,
        brightnessContext: BrightnessContext,
    ): DynamicScaleResult {
        val day = config.dayScale
        val night = config.nightScale
        if (brightnessContext.isPolar) {
            return DynamicScaleResult(if (timeContext.sunlightDurationMinutes >= 720.0) day else night)
        }
        val t = timeContext.secondsOfDay
        val scale = with(timeContext) {
            progress(t, morningStart, morningEnd)?.let { night + (day - night) * it }
                ?: progress(t, eveningStart, eveningEnd)?.let { day + (night - day) * it }
                ?: if (progress(t, morningEnd, eveningStart) != null) day else night
        }
        return DynamicScaleResult(scale)
    }

    /** How far [t] is into the span from [start] to [end] (0 until 1), or null outside it. */
    private fun progress(t: Double, start: Double, end: Double): Double? {
        val length = (end - start).mod(DAY_SECONDS)
        val into = (t - start).mod(DAY_SECONDS)
        return if (into < length) into / length else null
    }

    private companion object {
        const val DAY_SECONDS = 86_400.0
    }
}
