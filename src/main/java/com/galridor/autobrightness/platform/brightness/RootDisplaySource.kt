/*
 * A stateless source whose blocking su call is moved onto IO; a failed start, timeout or non-zero
 * exit yields null.
 */
package com.galridor.autobrightness.platform.brightness

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RootDisplaySource : DisplayDumpSource {
    override suspend fun brightnessLines(): String? = withContext(Dispatchers.IO) {
        // Runs dumpsys display through su.
        DisplayBrightnessDump.run(arrayOf("su", "-c", "dumpsys display"))
    }
}
