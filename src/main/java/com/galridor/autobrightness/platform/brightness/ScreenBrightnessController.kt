package com.galridor.autobrightness.platform.brightness

import android.content.Context
import android.provider.Settings

/** How a brightness write ended. */
enum class WriteStatus {
    /** Written and read back. */
    ACKNOWLEDGED,

    /** Issued, but the setting did not read back as written. */
    WRITTEN_UNACKNOWLEDGED,

    /** Not written: the app lacks the write-settings grant. */
    NO_WRITE_SETTINGS_PERMISSION,

    /** Not written: the system refused it. */
    FAILED,
}

data class BrightnessWriteResult(val status: WriteStatus)

/**
 * The screen brightness and its mode in [Settings.System]. Nothing is written without the
 * write-settings grant, and nothing throws.
 */
class ScreenBrightnessController(private val context: Context) {
    private val resolver = context.contentResolver

    fun isManualMode(): Boolean = Settings.System.getInt(
        resolver,
        Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
    ) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL

    fun read(): Int = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0)

    fun write(level: Int): BrightnessWriteResult {
        if (!canWrite()) return BrightnessWriteResult(WriteStatus.NO_WRITE_SETTINGS_PERMISSION)
        if (!put(Settings.System.SCREEN_BRIGHTNESS, level)) return BrightnessWriteResult(WriteStatus.FAILED)
        return BrightnessWriteResult(
            if (read() == level) WriteStatus.ACKNOWLEDGED else WriteStatus.WRITTEN_UNACKNOWLEDGED,
        )
    }

    /** Switches the system to automatic brightness; false when that could not be written. */
    fun handOffToSystem(): Boolean = setMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)

    /** Switches back to manual brightness; false when that could not be written. */
    fun reclaimFromSystem(): Boolean = setMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)

    private fun canWrite() = Settings.System.canWrite(context)

    private fun setMode(mode: Int): Boolean =
        canWrite() && put(Settings.System.SCREEN_BRIGHTNESS_MODE, mode)

    private fun put(name: String, value: Int): Boolean = try {
        Settings.System.putInt(resolver, name, value)
    } catch (_: RuntimeException) {
        // A revoked grant surfaces as a SecurityException.
        false
    }
}
