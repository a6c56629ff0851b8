package com.galridor.autobrightness.platform.brightness

import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object DisplayBrightnessDump {
    // Field names must not be preceded by a letter, so a name embedded in a longer
    // identifier is not matched.
    private val FIELD = Regex(
        """(?<![A-Za-z])(mScreenBrightness|mDisplayBrightness|mCurrentScreenBrightness)=([0-9]+(?:\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)""",
    )

    // Caps on what is kept from the dump output.
    private const val MAX_LINES = 32
    private const val MAX_LINE_CHARS = 512
    /**
     * Reading stops once more than 16,777,216 chars have been read. The check runs before each
     * read, so up to one 8 KiB buffer more may be read.
     */
    private const val MAX_CHARS = 16L * 1024 * 1024
    const val TIMEOUT_SECONDS = 5L
    private const val REAP_MS = 2_000L

    /** Runs argv and returns its filtered, non-blank output, or null on any failure or non-zero exit. */
    fun run(argv: Array<String>): String? {
        val process = try {
            ProcessBuilder(*argv).redirectErrorStream(true).start()
        } catch (_: Throwable) {
            return null
        }
        var captured: String? = null
        try {
            // Closing stdin gives the child end-of-input, so it cannot block waiting for input.
            process.outputStream.close()
            var output: String? = null
            // stdout is drained on its own thread; otherwise a full pipe could stall the child
            // until the timeout.
            val reader = thread(isDaemon = true, name = "aab-display-dump") {
                output = try {
                    filter(process.inputStream)
                } catch (_: Throwable) {
                    null
                }
            }
            val exited = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!exited) process.destroyForcibly()
            reader.join(REAP_MS)
            // exitValue is reached only when exited is true, since it throws for a running
            // process. A reader still alive means the output may be partial, so it is dropped.
            captured = if (exited && !reader.isAlive && process.exitValue() == 0) {
                output?.takeUnless { it.isBlank() }
            } else {
                null
            }
        } catch (_: Throwable) {
            captured = null
        } finally {
            // Close stdout and signal the process to exit whether or not the capture succeeded.
            try { process.inputStream.close() } catch (_: Throwable) {}
            process.destroy()
        }
        return captured
    }

    internal fun filter(input: InputStream): String {
        val kept = ArrayList<String>()
        val line = StringBuilder()
        var chars = 0L
        InputStreamReader(input, Charsets.UTF_8).use { reader ->
            val buffer = CharArray(8 * 1024)
            while (chars <= MAX_CHARS) {
                val read = reader.read(buffer)
                if (read < 0) break
                chars += read
                for (i in 0 until read) {
                    val c = buffer[i]
                    if (c == '\n') {
                        endLine(kept, line)
                    } else if (line.length < MAX_LINE_CHARS) {
                        line.append(c)
                    }
                    // Excess characters of an over-cap line are consumed, never accumulated.
                }
            }
        }
        // Flushes a last line that has no trailing newline.
        endLine(kept, line)
        return kept.joinToString("\n")
    }

    private fun endLine(kept: MutableList<String>, line: StringBuilder) {
        // kept is bounded by MAX_LINES, so the total stays bounded too.
        if (kept.size < MAX_LINES && FIELD.containsMatchIn(line)) kept.add(line.toString())
        line.setLength(0)
    }

    fun parse(output: String, field: String?): DisplayBrightnessSample? {
        // The first finite match that passes the field filter wins. "mScreenBrightness=1e999"
        // parses to Infinity and is skipped.
        return FIELD.findAll(output).firstNotNullOfOrNull { match ->
            if (field != null && match.groupValues[1] != field) return@firstNotNullOfOrNull null
            val value = match.groupValues[2].toDoubleOrNull() ?: return@firstNotNullOfOrNull null
            if (value.isFinite()) DisplayBrightnessSample(match.groupValues[1], value) else null
        }
    }
}
