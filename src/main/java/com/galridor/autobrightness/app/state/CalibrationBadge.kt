package com.galridor.autobrightness.app.state

/**
 * Display-calibration badge on the status tile.
 *
 * [RUNNING] = a calibration is in progress; the settled states are [CALIBRATED] /
 * [FAILED] / [NEEDED] / [UNCALIBRATED]. Pure — derivation lives in the ViewModel.
 */
enum class CalibrationBadge { RUNNING, CALIBRATED, FAILED, NEEDED, UNCALIBRATED }
