/*
 * Runs the monitoring service against the played Device and checks its effects through the
 * brightness settings and toasts. The effects checked are hand-off to automatic mode in bright
 * light and back in dim light, and reclaiming when hand-off is turned off or the service stops.
 * The service must also follow the curve, write nothing once the write grant is revoked, store a
 * calibration failure without the dump grant, and flash on panel level changes while handed off.
 * Each test starts the service through start().
 */
package com.galridor.autobrightness.app.runtime

import android.content.Intent
import com.galridor.autobrightness.Device
import com.galridor.autobrightness.revokeWriteSettings
import com.galridor.autobrightness.app.AppModule
import com.galridor.autobrightness.app.settings.AabSettings
import com.galridor.autobrightness.app.settings.DisplayCalibrationStore
import com.galridor.autobrightness.app.settings.toBrightnessCurveConfig
import com.galridor.autobrightness.domain.brightness.BrightnessEngine
import com.galridor.autobrightness.domain.brightness.DisplayCalibration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.math.pow
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class AmbientMonitoringServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Device and module;
     * close() releases them.
     */
    private val device = Device()
    private val module = AppModule(device.app)

    @After
    fun close() = device.close()

    /** Starts the service as the app does and lets its start-up settle grace pass. */
    private fun start() {
        // Under Robolectric this only queues the Intent; runStartedServices then delivers it to
        // the service.
        device.app.startForegroundService(Intent(device.app, AmbientMonitoringService::class.java))
        device.runStartedServices()
        device.idle(1_600)
    }

    /** Sends [lux] at a sensor's pace until [condition] holds. */
    private fun readUntil(lux: Float, condition: () -> Boolean) = device.waitFor {
        // Resends the reading on every round at about four per second; waitFor also idles the main
        // looper between rounds.
        device.sendLux(lux)
        Thread.sleep(250)
        condition()
    }

    private fun latestFlash(): String? {
        // Runs posted main-looper work first, so a toast the service posted has been shown.
        device.idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun handsOffInBrightLightAndTakesItBack() {
        start()
        readUntil(10_000f) { device.automaticMode }
        assertEquals("Brightness handed to the system", latestFlash())
        // Lets 1 600 ms pass on the main looper before the opposite reading, as after start-up.
        device.idle(1_600)
        readUntil(100f) { !device.automaticMode }
        assertEquals("Brightness control back", latestFlash())

        // Turning hand-off off takes the screen back with no new reading.
        device.idle(1_600)
        readUntil(10_000f) { device.automaticMode }
        // Turning hand-off off must restore manual mode without any new reading, so only the
        // condition is polled.
        runBlocking { module.settingsStore.write(AabSettings(handoffEnabled = false)) }
        device.waitFor { !device.automaticMode }

        runBlocking { module.settingsStore.write(AabSettings()) }
        device.idle(1_600)
        readUntil(10_000f) { device.automaticMode }
        // Stopping the service while handed off must leave the system in manual mode.
        device.stopService()
        assertFalse(device.automaticMode)
    }

    @Test
    fun followsTheCurveAndWritesNothingWithoutTheGrant() {
        start()
        // The expected level comes from the same engine and the default curve, rounded to the
        // whole level the setting holds.
        val expected = BrightnessEngine().mapLuxToBrightness(300, AabSettings().toBrightnessCurveConfig()).roundToInt()
        readUntil(300f) { device.brightness == expected }

        revokeWriteSettings(device.app)
        // About one second of bright readings after the revoke must change neither the mode nor
        // the level.
        repeat(4) {
            device.sendLux(10_000f)
            Thread.sleep(250)
        }
        assertFalse(device.automaticMode)
        assertEquals(expected, device.brightness)
    }

    @Test
    fun storesTheFailureWithoutTheDumpGrant() {
        // Without this grant the dump cannot be read, so calibration must fail and leave the
        // brightness at 100.
        shadowOf(device.app).denyPermissions("android.permission.DUMP")
        start()
        AutoBrightnessRuntime.calibrateDisplay(device.app)
        device.runStartedServices()
        device.waitFor { latestFlash() == "Display calibration failed" }
        assertEquals(DisplayCalibrationStore.Status.Failed, runBlocking { module.displayCalibrationStore.status.first() })
        assertEquals(100, device.brightness)
    }

    @Test
    fun flashesHighBrightnessWhileHandedOff() {
        // The panel's own response, as stubs/dumpsys computes it.
        val points = DisplayCalibration.LEVELS.map { DisplayCalibration.Point(it, (it / 255.0).pow(2.2)) }
        runBlocking {
            module.displayCalibrationStore.write(DisplayCalibrationRecord(DisplayCalibration.of(points)!!, "mScreenBrightness"))
        }
        start()
        // The panel level that stubs/dumpsys reports while handed off; 300 must turn the flash on
        // and 200 must turn it off.
        device.panelLevel = 300
        readUntil(10_000f) { device.automaticMode }
        device.waitFor { latestFlash() == "High brightness on" }
        device.panelLevel = 200
        device.waitFor { latestFlash() == "High brightness off" }
    }
}
