package com.galridor.autobrightness.app.state

/**
 * Display-calibration state for the status tile: the [badge] to show (null until the
 * first state arrives) and whether the brightness service is running.
 */
data class DisplayCalibrationUi(
    val badge: CalibrationBadge?,
    val serviceRunning: Boolean,
)
