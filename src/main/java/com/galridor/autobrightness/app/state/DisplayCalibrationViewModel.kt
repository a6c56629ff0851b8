package com.galridor.autobrightness.app.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galridor.autobrightness.app.AppModule
import com.galridor.autobrightness.app.runtime.AutoBrightnessRuntime
import com.galridor.autobrightness.app.runtime.LiveRuntimeState
import com.galridor.autobrightness.app.settings.DisplayCalibrationStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Display-calibration UI.
 *
 * [state] derives the calibration badge from the stored calibration status and the live
 * calibrating flag, alongside whether the service is running. [calibrate] starts the
 * display calibration.
 */
class DisplayCalibrationViewModel(application: Application) : AndroidViewModel(application) {

    private val store = AppModule(application).displayCalibrationStore

    /**
     * combine emits only after all three flows have emitted, so collectors see the null badge
     * until then. WhileSubscribed(5000) keeps the upstream alive five seconds after the last
     * collector leaves, so a quick resubscribe reuses it.
     */
    val state: StateFlow<DisplayCalibrationUi> = combine(
        store.status,
        LiveRuntimeState.calibrating,
        LiveRuntimeState.serviceRunning
    ) { status, calibrating, serviceRunning ->
        // A running calibration takes precedence over any stored status.
        val badge = when {
            calibrating -> CalibrationBadge.RUNNING
            // Calibrated is matched by type; the other statuses are matched by equality.
            status is DisplayCalibrationStore.Status.Calibrated -> CalibrationBadge.CALIBRATED
            status == DisplayCalibrationStore.Status.Failed -> CalibrationBadge.FAILED
            status == DisplayCalibrationStore.Status.Needed -> CalibrationBadge.NEEDED
            else -> CalibrationBadge.UNCALIBRATED
        }
        DisplayCalibrationUi(badge, serviceRunning)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        DisplayCalibrationUi(null, false)
    )

    /** Starts the display-calibration action. */
    fun calibrate() {
        AutoBrightnessRuntime.calibrateDisplay(getApplication())
    }
}
