package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.R

/**
 * Stores calibration results and mirrors the calibrating state into [LiveRuntimeState].
 * The calibrating flag is cleared and the result flashed even when the write fails.
 */
class StoredDisplayCalibrationSink(
    private val write: suspend (DisplayCalibrationRecord?) -> Unit,
    private val flash: ToastHandoffSink,
) : DisplayCalibrationSink {
    override suspend fun started() {
        LiveRuntimeState.setCalibrating(true)
        flash.flash(R.string.flash_calibration_start)
    }

    override suspend fun finished(record: DisplayCalibrationRecord?) {
        try {
            write(record)
        } finally {
            // In finally so a throwing write cannot leave the calibrating flag set; the exception
            // still propagates after the flash.
            LiveRuntimeState.setCalibrating(false)
            // A null record is reported as a failed calibration.
            flash.flash(if (record != null) R.string.flash_calibration_ok else R.string.flash_calibration_failed)
        }
    }
}
