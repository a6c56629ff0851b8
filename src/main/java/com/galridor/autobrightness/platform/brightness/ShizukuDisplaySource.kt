/*
 * Reads the display dump through Shizuku on the IO dispatcher and returns its filtered brightness
 * text. It returns null when Shizuku is unreachable or not granted, when the process runs past the
 * timeout or exits non-zero, or when the filtered output is blank.
 */
package com.galridor.autobrightness.platform.brightness

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku
import java.util.concurrent.TimeUnit

/** Runs `dumpsys display` through Shizuku; null without its binder or its permission. */
class ShizukuDisplaySource(@Suppress("unused") private val context: Context) : DisplayDumpSource {
    override suspend fun brightnessLines(): String? = withContext(Dispatchers.IO) {
        if (!Shizuku.pingBinder() || Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            return@withContext null
        }
        @Suppress("DEPRECATION")
        val process = Shizuku.newProcess(arrayOf("dumpsys", "display"), null, null)
        try {
            process.outputStream.close()
            // The output is read before waiting, so a full output pipe cannot stall the process
            // until the timeout.
            val output = DisplayBrightnessDump.filter(process.inputStream)
            val exited = process.waitFor(DisplayBrightnessDump.TIMEOUT_SECONDS, TimeUnit.SECONDS)
            output.takeIf { exited && process.exitValue() == 0 && it.isNotBlank() }
        } finally {
            // Runs on every path, so a timed-out or failed dumpsys is not left running.
            process.destroy()
        }
    }
}
