/*
 * Holds two process-wide flags as read-only StateFlows that screens can observe; each starts false
 * and changes only through its setter, and the service sets serviceRunning on create and on
 * destroy.
 */
package com.galridor.autobrightness.app.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide flags the screens watch: a calibration in progress, the service running. */
object LiveRuntimeState {
    private val _calibrating = MutableStateFlow(false)
    val calibrating: StateFlow<Boolean> = _calibrating.asStateFlow()

    private val _serviceRunning = MutableStateFlow(false)
    val serviceRunning: StateFlow<Boolean> = _serviceRunning.asStateFlow()

    fun setCalibrating(value: Boolean) {
        _calibrating.value = value
    }

    fun setServiceRunning(value: Boolean) {
        _serviceRunning.value = value
    }
}
