/*
 * Keeps one display calibration in DataStore preferences and turns each preferences snapshot into
 * a Status. The status flow checks, in order: a missing calibration, the failure marker, a build
 * stamp that differs from this build, and finally whether the record decodes and has a field.
 * current reads one snapshot of that flow. write either stores the encoded calibration, its field
 * and this build's stamp, or records the failure marker and removes the field.
 */
package com.galridor.autobrightness.app.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.galridor.autobrightness.app.runtime.DisplayCalibrationRecord
import com.galridor.autobrightness.domain.brightness.DisplayCalibration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Build-owned display calibration record in DataStore.
 *
 * A record written by a different build is reported as [Status.Needed], so a new build requires
 * recalibration.
 */
class DisplayCalibrationStore(
    private val dataStore: DataStore<Preferences>,
    private val build: String,
) {
    sealed interface Status {
        data object Uncalibrated : Status
        data object Needed : Status
        data object Failed : Status
        data class Calibrated(val record: DisplayCalibrationRecord) : Status
    }

    val status: Flow<Status> =
        dataStore.data.map { preferences ->
            val encoded = preferences[CALIBRATION]
            // The failure marker is checked before the build stamp, so a stored failure reads as
            // Failed whatever build wrote it.
            when {
                encoded == null -> Status.Uncalibrated
                encoded == FAILED -> Status.Failed
                // A missing build stamp reads as null, which never equals the non-null build, so
                // it also yields Needed.
                preferences[BUILD] != build -> Status.Needed
                else -> {
                    val calibration = DisplayCalibration.decode(encoded)
                    val field = preferences[FIELD]
                    if (calibration != null && field != null) {
                        Status.Calibrated(
                            DisplayCalibrationRecord(
                                calibration = calibration,
                                field = field,
                            ),
                        )
                    } else {
                        // A calibration that fails to decode, or one with no field, falls back to
                        // Uncalibrated rather than Failed.
                        Status.Uncalibrated
                    }
                }
            }
        }

    /**
     * Any status other than Calibrated gives null.
     */
    suspend fun current(): DisplayCalibrationRecord? =
        (status.first() as? Status.Calibrated)?.record

    suspend fun write(record: DisplayCalibrationRecord?) {
        dataStore.edit { preferences ->
            if (record == null) {
                // The build stamp is left as it was, which is harmless because status reports
                // Failed before it compares builds.
                preferences[CALIBRATION] = FAILED
                preferences.remove(FIELD)
            } else {
                preferences[CALIBRATION] = record.calibration.encode()
                preferences[FIELD] = record.field
                preferences[BUILD] = build
            }
        }
    }

    private companion object {
        val CALIBRATION = stringPreferencesKey("display_calibration")
        val FIELD = stringPreferencesKey("display_calibration_field")
        val BUILD = stringPreferencesKey("display_calibration_build")
        /**
         * A stored calibration equal to this marker is always read as Failed.
         */
        const val FAILED = "error"
    }
}
