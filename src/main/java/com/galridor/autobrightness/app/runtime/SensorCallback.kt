package com.galridor.autobrightness.app.runtime

/** Why the light sensor was registered. */
enum class RegistrationCause { SERVICE_START }

/** One light-sensor callback: when it arrived and the lux it carried. */
data class SensorCallback(
    val atMs: Long,
    val lux: Float,
)
