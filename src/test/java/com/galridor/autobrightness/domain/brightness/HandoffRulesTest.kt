/*
 * Checks the pure handoff rules. handoffPreview and effectiveThreshold raise a configured lux to
 * the default curve's 90 % point, or give null where that point is unreachable. HandoffRules.next
 * moves between NONE, ENTER, STAY and EXIT with an exit band of threshold × ratio.
 */
package com.galridor.autobrightness.domain.brightness

import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.app.settings.toBrightnessCurveConfig
import com.galridor.autobrightness.app.ui.screens.HandoffPreview
import com.galridor.autobrightness.app.ui.screens.handoffPreview
import com.galridor.autobrightness.domain.brightness.HandoffRules.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HandoffRulesTest {
    private val curve = AabSettings().toBrightnessCurveConfig()

    @Test
    fun previewShowsMinimumRaisedAndUnreachable() {
        // The default curve reaches 90 % of its maximum from 2097 lux up.
        assertEquals(HandoffPreview(2097, 3000), handoffPreview(AabSettings(), curve))
        // A configured 1000 lux lies below the curve's 2097 minimum, so both preview values become
        // 2097.
        assertEquals(HandoffPreview(2097, 2097), handoffPreview(AabSettings(handoffLux = 1000), curve))
        assertNull(handoffPreview(AabSettings(handoffEnabled = false), curve))
        val farTop = curve.copy(topLux = 1_000_000_000)
        // With topLux this far out the 90 % point is never reached, so neither preview value
        // exists.
        assertEquals(HandoffPreview(null, null), handoffPreview(AabSettings(), farTop))
        assertEquals(null, HandoffRules.effectiveThreshold(3000, farTop))
        // 3000 × 0.8 = 2400.
        assertEquals(2400.0, HandoffRules.exitLux(3000, 0.8), 1e-9)
    }

    @Test
    fun nextEntersAboveStaysDownToExitLuxAndExitsBelow() {
        // Entry needs lux strictly above the threshold, so 1000.0 gives NONE and 1000.5 enters. A
        // false second flag or a null threshold never enters.
        assertEquals(Decision.NONE, HandoffRules.next(false, true, 1000.0, 1000, 0.8))
        assertEquals(Decision.ENTER, HandoffRules.next(false, true, 1000.5, 1000, 0.8))
        assertEquals(Decision.NONE, HandoffRules.next(false, false, 5000.0, 1000, 0.8))
        assertEquals(Decision.NONE, HandoffRules.next(false, true, 5000.0, null, 0.8))
        // The exit lux is 1000 × 0.8 = 800 and is inclusive: 800.0 stays and 799.9 exits. A false
        // second flag or a null threshold exits at any lux.
        assertEquals(Decision.STAY, HandoffRules.next(true, true, 800.0, 1000, 0.8))
        assertEquals(Decision.EXIT, HandoffRules.next(true, true, 799.9, 1000, 0.8))
        assertEquals(Decision.EXIT, HandoffRules.next(true, false, 5000.0, 1000, 0.8))
        assertEquals(Decision.EXIT, HandoffRules.next(true, true, 5000.0, null, 0.8))
    }
}
