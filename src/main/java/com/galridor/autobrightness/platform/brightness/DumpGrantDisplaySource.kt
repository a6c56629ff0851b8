/*
 * Runs dumpsys display directly, without su, only when the DUMP permission is held; otherwise it
 * returns null so the reader moves on to its next source.
 */
package com.galridor.autobrightness.platform.brightness

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Usable only when android.permission.DUMP has been granted. */
class DumpGrantDisplaySource(private val context: Context) : DisplayDumpSource {
    override suspend fun brightnessLines(): String? {
        if (context.checkSelfPermission(DUMP) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        // Starting and waiting on the process can block for up to the dump timeout, so the call
        // runs on IO.
        return withContext(Dispatchers.IO) {
            DisplayBrightnessDump.run(arrayOf("dumpsys", "display"))
        }
    }

    private companion object {
        const val DUMP = "android.permission.DUMP"
    }
}
