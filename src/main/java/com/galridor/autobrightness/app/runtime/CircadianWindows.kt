package com.galridor.autobrightness.app.runtime

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.shredzone.commons.suncalc.SunTimes
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Today's circadian windows at the device's location, in UTC seconds of the day: the morning
 * window centred on sunrise, the evening one on sunset. [isPolar] when the sun neither rises nor
 * sets today; [sunlightDurationMinutes] then tells midnight sun from polar night.
 */
data class CircadianWindows(
    val morningStart: Double,
    val morningEnd: Double,
    val eveningStart: Double,
    val eveningEnd: Double,
    val sunlightDurationMinutes: Double,
    val isPolar: Boolean,
)

/**
 * The windows the service hands to [CircadianScaleRefresh]: sunrise and sunset for the UTC day of
 * [clock] at the last known location, each window 3,600 s × the transition factor long. Null
 * without a location.
 */
class SunCircadianWindows(
    private val context: Context,
    private val clock: () -> Long,
) : (Double) -> CircadianWindows? {

    override fun invoke(scaleTransitionFactor: Double): CircadianWindows? {
        val location = lastKnownLocation() ?: return null
        val nowMs = clock()
        val dayStart = Instant.ofEpochMilli(nowMs - nowMs.mod(DAY_MS))
        val times = SunTimes.compute()
            .on(ZonedDateTime.ofInstant(dayStart, ZoneOffset.UTC))
            .at(location.latitude, location.longitude)
            // Two days, so a rise or set just past the UTC day's end is still found.
            .limit(Duration.ofDays(2))
            .execute()
        val rise = times.rise
        val set = times.set
        if (rise == null || set == null) {
            // A rise with no set after it begins the midnight sun.
            val minutes = if (times.isAlwaysUp || rise != null) 1440.0 else 0.0
            return CircadianWindows(0.0, 0.0, 0.0, 0.0, minutes, isPolar = true)
        }
        val riseSeconds = secondsOfDay(rise)
        val setSeconds = secondsOfDay(set)
        val half = WINDOW_SECONDS * scaleTransitionFactor / 2
        return CircadianWindows(
            morningStart = (riseSeconds - half).mod(DAY_SECONDS),
            morningEnd = (riseSeconds + half).mod(DAY_SECONDS),
            eveningStart = (setSeconds - half).mod(DAY_SECONDS),
            eveningEnd = (setSeconds + half).mod(DAY_SECONDS),
            sunlightDurationMinutes = (setSeconds - riseSeconds).mod(DAY_SECONDS) / 60.0,
            isPolar = false,
        )
    }

    private fun secondsOfDay(time: ZonedDateTime): Double =
        (time.toEpochSecond() % DAY_SECONDS.toLong()).toDouble()

    /** The newest fix of any enabled provider; none without the location grant. */
    private fun lastKnownLocation(): Location? = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (_: SecurityException) {
        null
    }

    private companion object {
        const val DAY_MS = 86_400_000L
        const val DAY_SECONDS = 86_400.0
        const val WINDOW_SECONDS = 3_600.0
    }
}
