package com.galridor.autobrightness.app.runtime

import com.galridor.autobrightness.domain.brightness.EvaluationOutcome

/** The output of one update cycle: how its brightness evaluation ended. */
data class CycleResult(val outcome: EvaluationOutcome)
