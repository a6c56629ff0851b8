package com.galridor.autobrightness

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.galridor.autobrightness.app.dataStore
import com.galridor.autobrightness.app.runtime.AmbientMonitoringService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Plays Android and the device for the start and the tests: clears the app's store, gives the
 * grants, adds a light sensor, runs the service the app starts, and keeps the panel level that
 * stubs/dumpsys reports: the brightness setting, or [panelLevel] when set (the system's own level
 * while handed off).
 */
class Device : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val light: Sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    private var service: ServiceController<AmbientMonitoringService>? = null
    private var startId = 0

    @Volatile
    var panelLevel: Int? = null

    init {
        runBlocking { app.dataStore.edit { it.clear() } }
        shadowOf(sensors).addSensor(light)
        shadowOf(app).grantPermissions("android.permission.DUMP", Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        Settings.System.putInt(
            app.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
        )
    }

    @Volatile
    private var running = true
    private val panelFile = File(System.getenv("AAB_PANEL_LEVEL_FILE"))
    private val panel = thread(isDaemon = true, name = "device-panel") {
        var shown: Int? = null
        while (running) {
            val level = panelLevel ?: brightness
            if (level != shown) {
                // Renamed into place, so dumpsys never reads a half-written file.
                val next = File(panelFile.path + ".next").apply { writeText("$level\n") }
                Files.move(next.toPath(), panelFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                shown = level
            }
            Thread.sleep(5)
        }
    }

    val brightness: Int get() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    val automaticMode: Boolean
        get() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) ==
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC

    /** Hands each Intent the app started to the service, as Android would. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service
                ?: Robolectric.buildService(AmbientMonitoringService::class.java, intent).create()
                    .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    fun setLocation(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
    }

    fun sendLux(lux: Float) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(lux)).setTimestamp(1).build(),
        )
    }

    /** Lets time pass on the main looper (the settle grace, posted flashes). */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for work on the service's threads, idling the main looper meanwhile. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    override fun close() {
        stopService()
        running = false
        panel.join()
    }
}

/** Takes the write-settings grant away, as the user can in the system settings. */
fun revokeWriteSettings(context: Context) = shadowOf(context.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ERRORED)
