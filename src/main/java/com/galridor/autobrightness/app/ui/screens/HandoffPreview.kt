package com.galridor.autobrightness.app.ui.screens

/**
 * Preview of the hand-off thresholds: the [minimum] hand-off lux and the [effective]
 * threshold. Either is null when there is no in-range threshold to show.
 */
data class HandoffPreview(
    val minimum: Int?,
    val effective: Int?,
)
