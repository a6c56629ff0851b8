package com.galridor.autobrightness.platform.brightness

/**
 * A thrown exception is treated like null, except cancellation.
 */
interface DisplayDumpSource {
    /** Filtered brightness-bearing dump lines, or null when this source cannot run right now. */
    suspend fun brightnessLines(): String?
}
