package com.galridor.autobrightness.domain.circadian

/** The day and night brightness scales the circadian path moves between. */
data class DynamicScalingConfig(
    val dayScale: Double,
    val nightScale: Double,
)

/** The circadian factor applied to the curve's brightness. */
data class DynamicScaleResult(val scaleDynamic: Double)
