/*
 * Runs the brightness pipeline as a foreground service. onCreate wires the brightness controller,
 * dimming ramp, hand-off coordinator and calibration run over one shared PipelineRuntimeContext.
 * It then starts the settings collector, the high-brightness readout and a periodic circadian
 * refresh, and registers the light sensor last. Each reading is smoothed by an exponential moving
 * average. Once the settle deadline has passed and the hand-off does not hold the screen, the
 * reading is mapped through the curve, scaled by scaleDynamic and ramped to. Calibration starts
 * from an intent action, and onDestroy fences off new hand-offs before it tears down.
 */
package com.galridor.autobrightness.app.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.os.SystemClock
import com.galridor.autobrightness.R
import com.galridor.autobrightness.app.AppModule
import com.galridor.autobrightness.app.settings.toBrightnessCurveConfig
import com.galridor.autobrightness.domain.brightness.BrightnessEngine
import com.galridor.autobrightness.platform.brightness.DumpsysDisplayBrightnessReader
import com.galridor.autobrightness.platform.brightness.ScreenBrightnessController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The foreground service that runs the brightness pipeline. Each light reading drives the hand-off
 * to the system's automatic brightness, or else the app's own curve; beside it run the display
 * calibration on request, the high-brightness readout and the circadian scale refresh.
 */
class AmbientMonitoringService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps a failure in one launched path, such as the settings collector, the
     * circadian loop or a ramp, from cancelling the others; Default keeps this work off the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ctx = PipelineRuntimeContext()
    /**
     * Elapsed realtime, not wall time, so the settle deadline does not move when the user or
     * network changes the clock.
     */
    private val clock: () -> Long = SystemClock::elapsedRealtime
    private val engine = BrightnessEngine()
    private lateinit var sensorManager: SensorManager
    private lateinit var dimming: DimmingCoordinator
    private lateinit var handoff: HandoffCoordinator
    private lateinit var calibration: DisplayCalibrationRun

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called first, because a service started with startForegroundService must enter the
        // foreground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, notification())
        val module = AppModule(this)
        val store = module.displayCalibrationStore
        val settingsStore = module.settingsStore
        val brightness = ScreenBrightnessController(this)
        val toastSink = ToastHandoffSink(this)
        val reader = DumpsysDisplayBrightnessReader(this)
        // Built in dependency order: the hand-off coordinator takes the dimming ramp, and the
        // calibration run takes both; all share ctx, and the ramp uses the service scope.
        dimming = DimmingCoordinator(brightness, scope)
        handoff = HandoffCoordinator(ctx, brightness, dimming, clock, toastSink)
        calibration = DisplayCalibrationRun(
            ctx, brightness, dimming, handoff, reader,
            StoredDisplayCalibrationSink(store::write, toastSink),
            clock,
        )

        // onSensorChanged drops every reading until serviceOn is true and the collector below has
        // cached the settings.
        ctx.update { it.copy(serviceOn = true) }
        LiveRuntimeState.setServiceRunning(true)
        // Readings inside SETTLE_MS still feed the EMA but do not drive the screen; started at 10
        // 000 ms elapsed, the first ramp can come at 11 500 ms.
        ctx.armInitialSettle(clock() + SETTLE_MS)
        scope.launch {
            // Each settings value replaces the cache that onSensorChanged reads, and is passed to
            // the hand-off coordinator without waiting for a new lux reading.
            settingsStore.settings.collect { settings ->
                ctx.cacheSettings(settings)
                handoff.releaseWithoutLux(settings)
            }
        }
        // Function references, so the stored calibration and the current level are read at each
        // call rather than once here.
        HighBrightnessUpdates(reader, store::current, brightness::read, toastSink).start(scope, ctx.state)
        // Settings are read afresh with first() on each refresh; the sun windows use wall-clock
        // time, since sunrise and sunset follow the calendar day.
        val circadian = CircadianScaleRefresh(
            ctx,
            { settingsStore.settings.first() },
            SunCircadianWindows(this, System::currentTimeMillis),
            System::currentTimeMillis,
        )
        scope.launch {
            // Refreshes once at start and then every PERIOD_MS, until scope.cancel() in onDestroy
            // ends the loop at its delay.
            while (true) {
                circadian.refresh()
                delay(CircadianScaleRefresh.PERIOD_MS)
            }
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // With no light sensor nothing is registered and the curve never runs, while the other
        // paths still start.
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.let { light ->
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The active check drops a second request while a run is in progress; intent is null when
        // the system restarts this sticky service.
        if (intent?.action == AutoBrightnessRuntime.ACTION_CALIBRATE_DISPLAY && !calibration.active) {
            scope.launch { calibration.run() }
        }
        // Asks the system to recreate the service after it is killed, which then calls here with a
        // null intent.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        // State and settings are read once, so all the checks below see one snapshot.
        val state = ctx.stateValue
        val settings = ctx.settings ?: return
        // While paused, hibernated or calibrating, a reading is dropped whole, so it does not
        // reach the EMA either.
        if (!state.serviceOn || state.paused || state.hibernated || calibration.active) return
        if (!settings.serviceEnabled) return
        val lux = event.values[0].toDouble()
        // EMA with alpha 0.3: from a seed of 100 lux, a reading of 200 gives 100 + 0.3 × 100 =
        // 130; with no seed the reading is taken as it is.
        val smoothed = state.emaSeed?.let { it + EMA_ALPHA * (lux - it) } ?: lux
        // Stored before the settle and hand-off checks, so the average keeps tracking the light
        // while those hold the screen.
        ctx.update { it.copy(emaSeed = smoothed) }
        if (clock() < ctx.initialSettleUntilMs) return
        // When the hand-off coordinator holds the screen for this lux, the app's curve writes
        // nothing.
        if (handoff.ownsScreen(settings, smoothed)) return
        // The curve level times the circadian scale; a curve value of 200 at scaleDynamic 0.6
        // ramps to 120.
        val level = engine.mapLuxToBrightness(smoothed, settings.toBrightnessCurveConfig()) * state.scaleDynamic
        dimming.rampTo(level.roundToInt())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        // Under the hand-off lock, so no hand-off starts once the service is going.
        handoff.fence { ctx.update { it.copy(serviceOn = false) } }
        // Unregistered after serviceOn is cleared, so a callback that still arrives is dropped by
        // the serviceOn check.
        sensorManager.unregisterListener(this)
        handoff.release()
        LiveRuntimeState.setServiceRunning(false)
        // Cancels the settings collector, the circadian loop and any ramp in flight, since all
        // were launched on this scope.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // The channel name and title come from a context in the system's locales, not the app's
        // own configuration.
        val text = notificationLanguageContext(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, text.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        // Ongoing, so the user cannot swipe the foreground notification away.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(text.getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    companion object {
        /** [context] in the system's locales, which the notification and flashes speak. */
        fun notificationLanguageContext(context: Context): Context {
            // The app's configuration is copied and only its locales are replaced, so density and
            // the other fields stay as the app has them.
            val config = Configuration(context.resources.configuration)
            config.setLocales(Resources.getSystem().configuration.locales)
            return context.createConfigurationContext(config)
        }

        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "monitoring"
        const val SETTLE_MS = 1_500L
        /**
         * Weight of each new reading in the lux EMA; a lower value smooths more but follows
         * changes more slowly.
         */
        private const val EMA_ALPHA = 0.3
    }
}
