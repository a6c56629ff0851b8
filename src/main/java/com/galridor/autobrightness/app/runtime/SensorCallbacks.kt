package com.galridor.autobrightness.app.runtime

/**
 * Snapshot of one sensor registration generation: its cause, registration time,
 * listener registration result and the first and last callbacks received.
 */
data class SensorCallbacks(
    val generation: Int = 0,
    val cause: RegistrationCause? = null,
    val registeredAtMs: Long? = null,
    val listenerRegistered: Boolean? = null,
    val first: SensorCallback? = null,
    val last: SensorCallback? = null,
)
