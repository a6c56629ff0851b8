package com.galridor.autobrightness.app.runtime

/**
 * One completed update cycle. [result] is the cycle output; [startMs]/[endMs]
 * are its start and end timestamps.
 */
data class CompletedCycle(
    val result: CycleResult,
    val startMs: Long,
    val endMs: Long,
)
