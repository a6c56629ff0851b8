package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.domain.brightness.DisplayCalibration
import com.galridor.autobrightness.platform.brightness.BrightnessWriteResult
import com.galridor.autobrightness.platform.brightness.DisplayBrightnessReader
import com.galridor.autobrightness.platform.brightness.ScreenBrightnessController
import com.galridor.autobrightness.platform.brightness.WriteStatus
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Drives one automatic display calibration — cycles through the calibration
 * brightness levels, reads the resulting display value at each, and builds a
 * [DisplayCalibration] from the readings.
 */
class DisplayCalibrationRun(
    private val ctx: PipelineRuntimeContext,
    private val brightness: ScreenBrightnessController,
    private val dimming: DimmingCoordinator,
    private val handoff: HandoffCoordinator,
    private val reader: DisplayBrightnessReader,
    private val sink: DisplayCalibrationSink,
    private val clock: () -> Long,
) {
    @Volatile
    var active = false
        private set

    private var lockedField: String? = null

    suspend fun run() {
        sink.started()
        var record: DisplayCalibrationRecord? = null
        try {
            handoff.release()
            if (!ctx.stateValue.handedOff && brightness.isManualMode()) {
                active = true
                // Silence the runtime dimming so it can't overwrite the sweep writes.
                dimming.disengage()
                val original = brightness.read()
                try {
                    record = sweep()
                } finally {
                    withContext(NonCancellable) {
                        // This runs under NonCancellable so a cancelled sweep still restores the
                        // original brightness; a failed restore discards the record.
                        if (!landed(brightness.write(original))) {
                            record = null // restore failed -> don't fit a cal from it
                        }
                        // Re-arm the initial-settle grace now that the sweep is over.
                        ctx.armInitialSettle(clock() + AmbientMonitoringService.SETTLE_MS)
                        active = false
                    }
                }
            }
        } finally {
            withContext(NonCancellable) {
                // Always reported, with null when the run was skipped, failed or lost its restore.
                sink.finished(record)
            }
        }
    }

    private suspend fun sweep(): DisplayCalibrationRecord? {
        // Cleared so each run locks onto a field afresh.
        lockedField = null
        val points = ArrayList<DisplayCalibration.Point>(DisplayCalibration.LEVELS.size)
        // A -1.0 sentinel lets the first reading pass the change check unless it reads exactly
        // -1.0.
        var last = -1.0
        for ((i, level) in DisplayCalibration.LEVELS.withIndex()) {
            if (!landed(brightness.write(level))) return null
            if (i == 0) delay(FIRST_POINT_SETTLE_MS)
            // A level whose settled raw value equals the previous point's value can never be
            // accepted, so the whole sweep returns null.
            val raw = readStable(last) ?: return null
            last = raw
            points.add(DisplayCalibration.Point(level, raw))
        }
        val field = lockedField ?: return null
        val cal = DisplayCalibration.of(points) ?: return null
        return DisplayCalibrationRecord(cal, field)
    }

    /** Wait for the raw value to change (the cross-fade ends) and read the same value twice in a row. */
    private suspend fun readStable(previous: Double): Double? {
        var candidate: Double? = null
        val start = clock()
        // Both bounds end after about 3 s: 20 polls × 150 ms of delay alone is 3000 ms, and the
        // clock check also counts time spent inside read().
        repeat(MAX_POLLS) {
            if (clock() - start >= STABLE_WINDOW_MS) return null
            delay(POLL_MS)
            val raw = read()
            // Accept only a new, stable value — this is what makes the
            // first point wait for the cross-fade instead of capturing the
            // pre-change baseline.
            if (raw != null && raw == candidate && raw != previous) return raw
            // A null read clears the candidate, so the next read cannot complete a matching pair.
            candidate = raw
        }
        return null
    }

    /** Reads the raw value and locks onto whichever field delivered it. */
    private suspend fun read(): Double? {
        val sample = reader.read(lockedField) ?: return null
        // The first successful sample fixes the field, and later reads ask the reader for that
        // same field.
        if (lockedField == null) lockedField = sample.field
        return sample.raw
    }

    /** Only a verified or unverified-but-issued write counts as landed. */
    internal fun landed(writeResult: BrightnessWriteResult) =
        writeResult.status == WriteStatus.ACKNOWLEDGED ||
            writeResult.status == WriteStatus.WRITTEN_UNACKNOWLEDGED

    private companion object {
        const val FIRST_POINT_SETTLE_MS = 800L
        const val POLL_MS = 150L
        const val STABLE_WINDOW_MS = 3_000L
        const val MAX_POLLS = 20
    }
}
