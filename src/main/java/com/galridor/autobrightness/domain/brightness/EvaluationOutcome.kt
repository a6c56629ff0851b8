package com.galridor.autobrightness.domain.brightness

/** Outcome of one brightness evaluation. */
enum class EvaluationOutcome {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    FIRST_RUN,
    DEAD_BAND_STOP,
    SMOOTHED,
    SETTLED
}
