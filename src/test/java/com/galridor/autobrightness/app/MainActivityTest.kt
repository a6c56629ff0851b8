/*
 * Drives the hand-off settings screen through Compose semantics under Robolectric, with a fresh
 * Device built before each activity. The tests cover the default form, the edit, apply, discard
 * and reset cycle, and the calibration card. Edits are checked against what the settings store
 * holds. The card's request is handed to the service by hand, and its confirm dialog is exercised.
 * The threshold texts match lux × slider percent: 3000 × 80% = 2400 and 4000 × 90% = 3600.
 */
package com.galridor.autobrightness.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import com.galridor.autobrightness.DeviceRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = DeviceRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(device).around(compose)

    private fun lux() = compose.onNodeWithTag("field_handoffLux")

    /**
     * Uses a new AppModule over the same app, so this reads what the store holds rather than the
     * screen's unapplied form.
     */
    private fun storedLux() = runBlocking { AppModule(device.get().app).settingsStore.settings.first().handoffLux }

    /**
     * Polls for up to 15 s, because these texts appear only after asynchronous work, so a plain
     * assertion could run too early.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensHandoffScreen() {
        compose.onNodeWithTag("title").assertTextEquals("Hand-off")
        compose.onNodeWithText("Hand off in bright light").assertExists()
        compose.onNodeWithTag("switch_handoffEnabled").assertIsOn()
        lux().assertTextContains("3000")
        waitForText("Device minimum: 2097 lux")
        compose.onNodeWithText("Takes back control below 2400 lux").assertExists()
        compose.onNodeWithTag("calibration_badge").assertTextEquals("Not calibrated")
        // The help tags are built from the key `handoff_lux`: clicking `help_<key>` shows
        // `helptext_<key>`.
        compose.onNodeWithTag("help_handoff_lux").performClick()
        compose.onNodeWithTag("helptext_handoff_lux").assertExists()
    }

    @Test
    fun editsAppliesDiscardsAndResets() {
        lux().performTextReplacement("4000")
        // Sets the slider to 90 directly, with no drag gesture.
        compose.onNodeWithTag("slider_handoffHysteresis").performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        waitForText("Takes back control below 3600 lux")
        compose.onNodeWithTag("apply").performClick()
        // DataStore runs the edit on the ViewModel's main thread, which compose's waitUntil does not pump.
        device.get().waitFor { storedLux() == 4000 }
        // Recreating the activity checks that the applied 4000 is still what the form shows
        // afterwards.
        compose.activityRule.scenario.recreate()
        lux().assertTextContains("4000")

        lux().performTextReplacement("5000")
        // Discard drops the unapplied 5000 and returns the field to the applied 4000.
        compose.onNodeWithTag("discard").performClick()
        lux().assertTextContains("4000")

        // An empty entry shows an error and leaves nothing to apply.
        lux().performTextReplacement("")
        lux().assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        compose.onNodeWithTag("apply").assertIsNotEnabled()

        // An entry of 1000 lies below the 2097 lux minimum, so the screen reports raising it.
        lux().performTextReplacement("1000")
        waitForText("Raised to the device minimum: 2097 lux")

        // Reset changes only the form; the toast asks for Apply, and the store still holds 4000.
        compose.onNodeWithTag("reset").performClick()
        lux().assertTextContains("3000")
        waitForText("Takes back control below 2400 lux")
        assertEquals("Hand-off settings reset to defaults. Apply to keep them.", ShadowToast.getTextOfLatestToast())
        assertEquals(4000, storedLux())
    }

    @Test
    fun calibratesFromTheCard() {
        // Delivers the Intent the activity queued at launch, so the service runs and the button
        // can reach "Calibrate".
        device.get().runStartedServices()
        // Below the fold on Robolectric's small screen.
        val button = compose.onNodeWithTag("calibration_button").performScrollTo()
        // The label can differ until the card is ready, so the assertion is retried until it
        // passes.
        compose.waitUntil(15_000) { runCatching { button.assertTextEquals("Calibrate") }.isSuccess }
        button.performClick()
        // The card asked the service; hand its Intent over as Android would.
        device.get().runStartedServices()
        waitForText("Calibrated")
        // Calibration leaves the brightness setting at the 100 the Device set.
        assertEquals(100, device.get().brightness)
        assertEquals("Display calibrated", ShadowToast.getTextOfLatestToast())

        // Recalibrate asks first; Cancel starts nothing.
        button.assertTextEquals("Recalibrate").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithTag("calibration_dialog").assertDoesNotExist()
        // Nothing is queued for the service, so Cancel sent no request.
        assertEquals(null, org.robolectric.Shadows.shadowOf(device.get().app).peekNextStartedService())
        compose.onNodeWithTag("calibration_badge").assertTextEquals("Calibrated")
    }
}
