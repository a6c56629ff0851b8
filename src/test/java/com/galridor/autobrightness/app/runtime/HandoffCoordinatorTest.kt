/*
 * Runs HandoffCoordinator.ownsScreen on Robolectric against a real ScreenBrightnessController,
 * where revokeWriteSettings makes brightness writes fail. Each test checks that the handedOff flag
 * in the shared PipelineRuntimeContext and the controller's mode agree with the result: a handoff
 * whose write fails is undone, a reclaim whose write fails keeps the handoff, and no handoff
 * happens once serviceOn is cleared.
 */
package com.galridor.autobrightness.app.runtime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.revokeWriteSettings
import com.galridor.autobrightness.platform.brightness.ScreenBrightnessController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandoffCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * serviceOn has to start true, because noHandoffOnceTheServiceStopped shows ownsScreen never
     * hands off without it.
     */
    private val ctx = PipelineRuntimeContext().apply { update { it.copy(serviceOn = true) } }
    private val brightness = ScreenBrightnessController(app)
    private val handoff = HandoffCoordinator(
        ctx, brightness, DimmingCoordinator(brightness, CoroutineScope(Dispatchers.Default)), { 0L },
    )
    private val settings = AabSettings()

    @Test
    fun failedHandoffRollsBack() {
        revokeWriteSettings(app)
        // 10,000 lux asks for a handoff, but the refused write rolls it back.
        assertFalse(handoff.ownsScreen(settings, 10_000.0))
        assertFalse(ctx.stateValue.handedOff)
    }

    @Test
    fun failedReclaimKeepsTheFrameOwned() {
        assertTrue(handoff.ownsScreen(settings, 10_000.0))
        revokeWriteSettings(app)
        // 100 lux asks for a reclaim, and the refused write leaves the handoff in place with the
        // controller out of manual mode.
        assertTrue(handoff.ownsScreen(settings, 100.0))
        assertTrue(ctx.stateValue.handedOff)
        assertFalse(brightness.isManualMode())
    }

    @Test
    fun noHandoffOnceTheServiceStopped() {
        // The stop runs inside fence, so the next ownsScreen call already sees serviceOn false.
        handoff.fence { ctx.update { it.copy(serviceOn = false) } }
        assertFalse(handoff.ownsScreen(settings, 10_000.0))
        assertTrue(brightness.isManualMode())
    }
}
