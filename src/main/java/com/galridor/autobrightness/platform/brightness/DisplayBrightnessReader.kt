package com.galridor.autobrightness.platform.brightness

/**
 * Implementations try each available dump source until one yields a parsable sample.
 */
interface DisplayBrightnessReader {
    /** A null field accepts whichever supported field the dump shows; null means no supported field parsed. */
    suspend fun read(field: String? = null): DisplayBrightnessSample?
}
