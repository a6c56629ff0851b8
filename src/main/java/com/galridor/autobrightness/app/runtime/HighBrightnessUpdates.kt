package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.domain.brightness.DisplayCalibration
import com.galridor.autobrightness.platform.brightness.DisplayBrightnessReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Periodically samples the displayed brightness level while handed off to the system. With a
 * calibration the level is read from the display and mapped through it; without one the
 * system brightness setting is used. Crossings above 255 are reported to the sink.
 */
class HighBrightnessUpdates(
    private val reader: DisplayBrightnessReader,
    private val calibration: suspend () -> DisplayCalibrationRecord?,
    private val settingBrightness: () -> Int,
    private val sink: HandoffSink,
    private val periodMs: Long = PERIOD_MS,
) {
    companion object {
        const val PERIOD_MS = 2_000L
    }

    private val _readout = MutableStateFlow<Int?>(null)
    val readout: StateFlow<Int?> = _readout.asStateFlow()

    // Last band reported to the sink.
    private var hbm = false

    fun start(scope: CoroutineScope, state: Flow<PipelineState>): Job = scope.launch {
        // Samples only while handed off and the service is running, not paused or hibernated.
        state.map { Pair(it.serviceOn && it.handedOff && !it.paused && !it.hibernated, it.handedOff) }
            .distinctUntilChanged()
            .collectLatest { (active, handedOff) ->
                if (!handedOff) hbm = false
                // Cleared on every state change so the first sample after it is always published.
                _readout.value = null
                // collectLatest cancels this loop when the state changes.
                while (active) { read(); delay(periodMs) }
            }
    }

    internal suspend fun read() {
        val cali = calibration()
        val level = if (cali == null) settingBrightness() else {
            reader.read(cali.field)?.raw?.let { cali.calibration.levelFor(it) }
        } ?: return
        if (level == _readout.value) return
        _readout.value = level
        // Fires once per transition across the 255 boundary.
        val isHigh = level > DisplayCalibration.HBM_ABOVE
        if (isHigh != hbm) {
            hbm = isHigh
            sink.onHighBrightness(isHigh)
        }
    }
}
