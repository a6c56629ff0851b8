package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.platform.brightness.ScreenBrightnessController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Moves the screen brightness to a target level in a few steps. A new target replaces the ramp
 * in flight; [disengage] cancels it.
 */
class DimmingCoordinator(
    private val brightness: ScreenBrightnessController,
    private val scope: CoroutineScope,
) {
    private var ramp: Job? = null

    @Synchronized
    fun rampTo(target: Int) {
        ramp?.cancel()
        ramp = scope.launch {
            val from = brightness.read()
            for (step in 1..STEPS) {
                // Checked before each write, so a disengaged ramp writes nothing more.
                ensureActive()
                brightness.write(from + (target - from) * step / STEPS)
                if (step < STEPS) delay(STEP_MS)
            }
        }
    }

    @Synchronized
    fun disengage() {
        ramp?.cancel()
        ramp = null
    }

    private companion object {
        const val STEPS = 4
        const val STEP_MS = 50L
    }
}
