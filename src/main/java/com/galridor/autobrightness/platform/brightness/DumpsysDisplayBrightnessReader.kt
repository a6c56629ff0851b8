package com.galridor.autobrightness.platform.brightness

import android.content.Context
import java.util.concurrent.CancellationException

class DumpsysDisplayBrightnessReader(
    private val sources: List<DisplayDumpSource>,
) : DisplayBrightnessReader {
    /**
     * This order is the probe order until a source succeeds.
     */
    constructor(context: Context) : this(
        listOf(
            DumpGrantDisplaySource(context),
            RootDisplaySource,
            ShizukuDisplaySource(context),
        ),
    )

    // Index of the source that last produced a sample; probing starts there.
    @Volatile
    private var preferred = 0

    override suspend fun read(field: String?): DisplayBrightnessSample? {
        val start = preferred
        for (i in sources.indices) {
            // Probing rotates from preferred. With 3 sources and preferred 2, the order is 2, 0,
            // 1. An empty list skips the loop, so % never divides by zero.
            val index = (start + i) % sources.size
            val lines = try {
                sources[index].brightnessLines()
            } catch (e: CancellationException) {
                // Cancellation is not a source failure; propagate it.
                throw e
            } catch (_: Exception) {
                // Any other failure is per-source: move on to the next one.
                null
            } ?: continue
            val sample = DisplayBrightnessDump.parse(lines, field)
            if (sample != null) {
                // Only a source that yields a sample becomes preferred; failing sources are not
                // demoted.
                preferred = index
                return sample
            }
        }
        return null
    }
}
