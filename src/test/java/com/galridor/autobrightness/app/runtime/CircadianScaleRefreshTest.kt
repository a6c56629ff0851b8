package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.Device
import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.domain.brightness.BrightnessContext
import com.galridor.autobrightness.domain.brightness.BrightnessEngine
import com.galridor.autobrightness.domain.brightness.TimeContext
import com.galridor.autobrightness.domain.circadian.DynamicScalingConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class CircadianScaleRefreshTest {
    // Starts at 0.5, apart from both scales, so a skipped refresh shows.
    private val ctx = PipelineRuntimeContext().apply { update { it.copy(serviceOn = true, scaleDynamic = 0.5) } }
    private var settings = AabSettings(dayScale = 0.8, nightScale = 0.2)
    private var now = 0L

    /** scaleDynamic after one refresh at [instant], wired as AmbientMonitoringService.onCreate does. */
    private fun Device.scaleAt(instant: String): Double {
        now = Instant.parse(instant).toEpochMilli()
        runBlocking { CircadianScaleRefresh(ctx, { settings }, SunCircadianWindows(app) { now }, { now }).refresh() }
        return ctx.stateValue.scaleDynamic
    }

    @Test
    fun followsTheSunAtTheLastKnownLocation() = Device().use {
        it.setLocation(51.5, 0.0)
        assertEquals(0.8, it.scaleAt("2026-03-20T12:00:00Z"), 0.0)
        assertEquals(0.2, it.scaleAt("2026-03-20T00:00:00Z"), 0.0)
        // At 0° longitude the equinox sunrise is near 06:00 UTC, inside the morning window.
        val sunrise = it.scaleAt("2026-03-20T06:00:00Z")
        assertTrue("$sunrise", sunrise > 0.2 && sunrise < 0.8)
        // New York's sunset that day falls just past midnight UTC: still an ordinary day.
        it.setLocation(40.7, -74.0)
        assertEquals(0.8, it.scaleAt("2026-05-09T16:00:00Z"), 0.0)
    }

    @Test
    fun keepsTheScaleWithoutLocationScalingOrService() = Device().use {
        val midnight = "2026-03-20T00:00:00Z"
        assertEquals(0.5, it.scaleAt(midnight), 0.0)
        it.setLocation(51.5, 0.0)
        settings = settings.copy(scalingEnabled = false)
        assertEquals(0.5, it.scaleAt(midnight), 0.0)
        settings = settings.copy(scalingEnabled = true, serviceEnabled = false)
        assertEquals(0.5, it.scaleAt(midnight), 0.0)
    }

    @Test
    fun holdsOneScaleThroughPolarDayAndNight() = Device().use {
        it.setLocation(80.0, 0.0)
        // Midnight sun: the day scale even at midnight; polar night: the night scale even at noon.
        assertEquals(0.8, it.scaleAt("2026-06-21T00:00:00Z"), 0.0)
        assertEquals(0.2, it.scaleAt("2026-12-21T12:00:00Z"), 0.0)
    }

    @Test
    fun dynamicScaleFollowsTheWindows() {
        fun scale(hour: Double, polar: Boolean = false, sunMinutes: Double = 720.0, eveningStart: Double = 18.0) =
            BrightnessEngine().dynamicScale(
                TimeContext(
                    secondsOfDay = hour * 3600,
                    eveningStart = eveningStart * 3600,
                    eveningEnd = (eveningStart + 1) % 24 * 3600,
                    sunlightDurationMinutes = sunMinutes,
                ),
                DynamicScalingConfig(dayScale = 0.8, nightScale = 0.2),
                BrightnessContext(isPolar = polar),
            ).scaleDynamic
        assertEquals(0.8, scale(12.0), 1e-9)
        assertEquals(0.2, scale(0.0), 1e-9)
        // A quarter in, not halfway, so each ramp's direction shows.
        assertEquals(0.35, scale(6.25), 1e-9)
        assertEquals(0.65, scale(18.25), 1e-9)
        // An evening from 23:30 to 00:30 still ramps after midnight, then night.
        assertEquals(0.35, scale(0.25, eveningStart = 23.5), 1e-9)
        assertEquals(0.2, scale(1.0, eveningStart = 23.5), 1e-9)
        // Polar: 720 minutes of sunlight (the default) or more is day, fewer night, whatever the hour.
        assertEquals(0.8, scale(0.0, polar = true), 0.0)
        assertEquals(0.2, scale(12.0, polar = true, sunMinutes = 719.0), 0.0)
    }

    @Test
    fun gatePassesOnlyWithScalingAndWindows() {
        fun gate(windows: Boolean, scaling: Boolean) = ProfileGates.dynamicScaleGate(
            0.0, 0.0, 0.0, 0.0, 0.0,
            calculatedWindowsAvailable = windows,
            scalingEnabled = scaling,
        )
        assertTrue(gate(windows = true, scaling = true))
        assertFalse(gate(windows = false, scaling = true))
        assertFalse(gate(windows = true, scaling = false))
    }
}
