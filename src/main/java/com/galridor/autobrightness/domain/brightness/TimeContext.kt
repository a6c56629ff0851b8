package com.galridor.autobrightness.domain.brightness

/**
 * The time of day and the circadian windows, all in seconds of the day. The defaults are a
 * 06:00–07:00 morning, an 18:00–19:00 evening and 720 minutes of sunlight.
 */
data class TimeContext(
    val secondsOfDay: Double,
    val morningStart: Double = 6 * 3600.0,
    val morningEnd: Double = 7 * 3600.0,
    val eveningStart: Double = 18 * 3600.0,
    val eveningEnd: Double = 19 * 3600.0,
    val sunlightDurationMinutes: Double = 720.0,
)

/** Where the device is: [isPolar] when the sun neither rises nor sets there today. */
data class BrightnessContext(val isPolar: Boolean)
