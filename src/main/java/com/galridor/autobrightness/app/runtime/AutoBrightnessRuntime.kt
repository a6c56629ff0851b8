package com.galridor.autobrightness.app.runtime

import android.content.Context
import android.content.Intent

/** The screens' way into the running service. */
object AutoBrightnessRuntime {
    const val ACTION_CALIBRATE_DISPLAY = "com.galridor.autobrightness.action.CALIBRATE_DISPLAY"

    /** Asks the service to calibrate the display; it ignores the ask while a run is active. */
    fun calibrateDisplay(context: Context) {
        context.startService(
            Intent(context, AmbientMonitoringService::class.java).setAction(ACTION_CALIBRATE_DISPLAY),
        )
    }
}
