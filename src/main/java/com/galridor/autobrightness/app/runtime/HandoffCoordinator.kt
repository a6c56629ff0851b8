package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.app.settings.toBrightnessCurveConfig
import com.galridor.autobrightness.domain.brightness.BrightnessCurveConfig
import com.galridor.autobrightness.domain.brightness.HandoffRules
import com.galridor.autobrightness.platform.brightness.ScreenBrightnessController

class HandoffCoordinator(
    private val ctx: PipelineRuntimeContext,
    private val brightness: ScreenBrightnessController,
    private val dimming: DimmingCoordinator,
    private val clock: () -> Long,
    private val sink: HandoffSink = NoOpHandoffSink,
) {
    // Minimum handoff lux cached against the curve config it was computed for.
    // minimumHandoffLux returns null when the curve has no usable minimum.
    private var minimumByCurve: Pair<BrightnessCurveConfig, Int?>? = null

    // Lock shared by fence() and enter(), so a handoff can't interleave with teardown.
    private val teardown = Any()

    /** Runs `stopping()` under the teardown lock. */
    fun fence(stopping: () -> Unit) = synchronized(teardown) { stopping() }

    /**
     * Applies the handoff rules to one lux reading and returns whether this frame is owned by
     * the system: ENTER hands brightness to Android, EXIT reclaims it, STAY holds, NONE leaves
     * it with us. When owned, dimming is disengaged.
     */
    fun ownsScreen(settings: AabSettings, lux: Double): Boolean {
        val owned = when (HandoffRules.next(
            ctx.stateValue.handedOff, settings.handoffEnabled, lux,
            effectiveThreshold(settings), settings.handoffHysteresis,
        )) {
            HandoffRules.Decision.ENTER -> enter()
            HandoffRules.Decision.STAY -> true
            // A failed reclaim leaves the system in control, so the frame still counts as owned.
            HandoffRules.Decision.EXIT -> !exit()
            HandoffRules.Decision.NONE -> false
        }
        // Also covers STAY and a failed EXIT, not just a fresh ENTER.
        if (owned) dimming.disengage()
        return owned
    }

    /**
     * Reclaims brightness when handoff is turned off or no threshold is available, without
     * waiting for a lux reading. A no-op when not handed off.
     */
    fun releaseWithoutLux(settings: AabSettings) {
        if (!ctx.stateValue.handedOff) return
        // Otherwise the lux-driven path in ownsScreen decides.
        if (settings.handoffEnabled && effectiveThreshold(settings) != null) return
        exit()
    }

    /**
     * Reclaims brightness from the system without the exit flash. No-op when not handed off.
     */
    fun release() {
        if (!ctx.stateValue.handedOff) return
        exit(flash = false)
    }

    private fun enter(): Boolean = synchronized(teardown) {
        // Checked under the lock, so once stopping() inside fence() has cleared serviceOn, no
        // later enter() hands off.
        if (!ctx.stateValue.serviceOn) return false
        ctx.update { it.copy(handedOff = true) }
        armSettle()
        dimming.disengage()
        val ok = brightness.handOffToSystem()
        // Settle is re-armed after the call so the 1.5 s window starts from when it returned.
        armSettle()
        // On failure the handed-off flag is rolled back.
        ctx.update { if (ok) it.copy(emaSeed = null) else it.copy(handedOff = false) }
        if (ok) sink.onHandoff(true)
        return ok
    }

    private fun exit(flash: Boolean = true): Boolean {
        armSettle()
        if (!brightness.reclaimFromSystem()) return false
        armSettle()
        ctx.update { it.copy(handedOff = false) }
        if (flash) sink.onHandoff(false)
        return true
    }

    /**
     * Deadline is 1,500 ms past now: clock 10_000 gives 11_500.
     */
    private fun armSettle() = ctx.armInitialSettle(clock() + AmbientMonitoringService.SETTLE_MS)

    /** max(handoffLux, minimum handoff lux of the curve), or null when handoff is disabled or
     * the curve has no minimum. The curve minimum is cached per curve config. */
    private fun effectiveThreshold(settings: AabSettings): Int? {
        if (!settings.handoffEnabled) return null
        val newConfig = settings.toBrightnessCurveConfig()
        // A cached null is reused too, so a curve without a minimum is not recomputed until its
        // config changes.
        val curveMin = if (minimumByCurve?.first == newConfig) {
            minimumByCurve?.second
        } else {
            HandoffRules.minimumHandoffLux(newConfig)
                .also { minimumByCurve = newConfig to it }
        }
        // E.g. handoffLux 800 with a curve minimum of 1200 gives 1200.
        return curveMin?.let { maxOf(settings.handoffLux, it) }
    }
}
