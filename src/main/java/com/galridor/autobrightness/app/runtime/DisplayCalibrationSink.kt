package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.domain.brightness.DisplayCalibration

/** Told when a calibration run starts and how it ended: the record, or null on failure. */
interface DisplayCalibrationSink {
    suspend fun started()

    suspend fun finished(record: DisplayCalibrationRecord?)
}

/** A calibration and the dump [field] its raw values were read from. */
data class DisplayCalibrationRecord(
    val calibration: DisplayCalibration,
    val field: String,
)
