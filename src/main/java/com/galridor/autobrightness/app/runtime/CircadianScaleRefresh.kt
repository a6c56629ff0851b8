package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.app.settings.toDynamicScalingConfig
import com.galridor.autobrightness.domain.brightness.BrightnessContext
import com.galridor.autobrightness.domain.brightness.BrightnessEngine
import com.galridor.autobrightness.domain.brightness.TimeContext
import com.galridor.autobrightness.domain.circadian.DynamicScaleResult

/**
 * Periodic circadian path. Every [PERIOD_MS] it recomputes the live
 * `scaleDynamic` from the wall clock.
 *
 * [refresh] is one tick: it reads the live runtime state (service on and not
 * hibernated), refreshes the settings cache, runs the
 * [ProfileGates.dynamicScaleGate], and commits the new `scaleDynamic` through
 * [PipelineRuntimeContext.update]. A gate skip leaves the previous
 * `scaleDynamic` untouched.
 */
class CircadianScaleRefresh(
    private val ctx: PipelineRuntimeContext,
    private val settingsProvider: suspend () -> AabSettings,
    private val circadianWindowsProvider: (scaleTransitionFactor: Double) -> CircadianWindows?,
    private val clock: () -> Long,
) {
    /** One refresh tick at the current wall-clock instant. */
    suspend fun refresh() {
        val stateNow = ctx.stateValue
        if (!stateNow.serviceOn || stateNow.hibernated) return

        val settings = settingsProvider()
        // The settings cache is refreshed even when the service setting is off, but not while
        // stopped or hibernated.
        ctx.cacheSettings(settings)

        if (!settings.serviceEnabled) return

        val windows = circadianWindowsProvider(settings.scaleTransitionFactor)
        // The clock is read once so the gate and the scale computation see the same instant.
        val clockMs = clock()
        val tc = circadianTimeContext(clockMs, windows)

        if (!ProfileGates.dynamicScaleGate(
                secondsOfDay = tc.secondsOfDay,
                morningStart = tc.morningStart,
                morningEnd = tc.morningEnd,
                eveningStart = tc.eveningStart,
                eveningEnd = tc.eveningEnd,
                calculatedWindowsAvailable = windows != null,
                scalingEnabled = settings.scalingEnabled,
            )
        ) return

        val result = liveDynamicScale(clockMs, windows, settings)

        // Only scaleDynamic changes; every other state field is copied as it was.
        ctx.update { it.copy(scaleDynamic = result.scaleDynamic) }
    }

    companion object {
        /** The 120 s refresh period. */
        const val PERIOD_MS = 120_000L
    }
}

/** `t mod 86400`: seconds since midnight. */
fun circadianTimeContext(nowMs: Long, windows: CircadianWindows?): TimeContext {
    // Integer division drops milliseconds before the modulo, so 90_061_000 ms gives 90061 s and
    // then 3661 s (01:01:01). A negative input keeps its sign under Kotlin's %.
    val tSeconds = (nowMs / 1000L % 86400L).toDouble()
    return if (windows != null) {
        TimeContext(
            secondsOfDay = tSeconds,
            morningStart = windows.morningStart,
            morningEnd = windows.morningEnd,
            eveningStart = windows.eveningStart,
            eveningEnd = windows.eveningEnd,
            sunlightDurationMinutes = windows.sunlightDurationMinutes,
        )
    } else {
        // Without windows only the time of day is set; the window fields keep TimeContext's
        // defaults.
        TimeContext(secondsOfDay = tSeconds)
    }
}

/**
 * The live dynamic scale for one moment, computed by the brightness engine
 * from the time context, the scaling config and the polar flag of [windows].
 */
fun liveDynamicScale(nowMs: Long, windows: CircadianWindows?, settings: AabSettings): DynamicScaleResult =
    BrightnessEngine().dynamicScale(
        timeContext = circadianTimeContext(nowMs, windows),
        config = settings.toDynamicScalingConfig(),
        brightnessContext = BrightnessContext(isPolar = windows?.isPolar ?: false),
    )
