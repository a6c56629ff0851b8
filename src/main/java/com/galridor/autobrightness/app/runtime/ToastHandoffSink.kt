/*
 * Maps handoff and high-brightness events to string resources and shows each one through AabFlash,
 * posting the work to the main looper so callers on any thread can use it.
 */
package com.galridor.autobrightness.app.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.galridor.autobrightness.R

class ToastHandoffSink(
    context: Context,
) : HandoffSink {
    /**
     * Keeps only the application context, so the sink holds no reference to the caller's context.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onHandoff(toAndroid: Boolean) {
        flash(if (toAndroid) R.string.flash_handoff_to_android else R.string.flash_handoff_back)
    }

    override fun onHighBrightness(active: Boolean) {
        flash(if (active) R.string.flash_hbm_on else R.string.flash_hbm_off)
    }

    fun flash(res: Int) {
        // Both the string lookup and the display run later on the main thread, in the order the
        // flashes were posted.
        mainHandler.post {
            // Resolve the text in the notification language context at emit time, not the app context's locale.
            val text = AmbientMonitoringService.notificationLanguageContext(appContext).getString(res)
            AabFlash.show(appContext, text)
        }
    }
}
