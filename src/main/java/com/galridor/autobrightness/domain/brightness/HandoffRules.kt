package com.galridor.autobrightness.domain.brightness

/** Decides the lux hand-off — pure; no timing, no side effects. */
object HandoffRules {

    /** Fraction of max brightness the curve must render for a lux to count as a valid hand-off point. */
    const val VALIDITY_FRACTION = 0.9

    /** Top of the lux domain scanned when locating the minimum valid hand-off level. */
    const val MAX_LUX = 100_000

    private val engine = BrightnessEngine()

    /**
     * The smallest lux from which the curve renders at least [VALIDITY_FRACTION] of max
     * brightness all the way up to [MAX_LUX]. null if even [MAX_LUX] renders below that.
     *
     * Scans DOWNWARD from [MAX_LUX] while the rendered brightness stays valid, so the last
     * invalid lux + 1 is the answer — no need to solve the curve for the root.
     */
    fun minimumHandoffLux(cfg: BrightnessCurveConfig): Int? {
        val threshold = cfg.maxBrightness * VALIDITY_FRACTION
        // Descend from MAX: the first invalid lux (or the floor) is the boundary. 0 is not
        // scanned — the domain starts at 1 lux, so a valid run down to 1 yields 1.
        var lux = MAX_LUX
        // This takes up to MAX_LUX curve evaluations per call, and effectiveThreshold repeats the
        // scan each time.
        while (lux >= 1 && engine.mapLuxToBrightness(lux, cfg) >= threshold) {
            lux--
        }
        // If 500 is the highest invalid lux, the result is 501. A curve valid all the way down
        // leaves lux at 0 and yields 1.
        return if (lux == MAX_LUX) null else lux + 1   // null when even MAX_LUX is invalid (lux==MAX_LUX)
    }

    /** max(stored, minimum): never hand off below the minimum valid lux.
     *  null when the minimum is unreachable. */
    fun effectiveThreshold(storedLux: Int, cfg: BrightnessCurveConfig): Int? =
        minimumHandoffLux(cfg)?.let { maxOf(storedLux, it) }

    /** The pure state-machine decision: enter above the threshold, stay until the
     * smoothed lux drops below threshold × hysteresis. */
    fun next(active: Boolean, enabled: Boolean, smoothedLux: Double,
             effectiveThreshold: Int?, hysteresis: Double): Decision {
        return when {
            // Entry needs lux strictly above the threshold; equality stays out.
            !active -> if (enabled && effectiveThreshold != null && smoothedLux > effectiveThreshold)
                Decision.ENTER else Decision.NONE
            // With threshold 1000 and hysteresis 0.8, the state is entered above 1000 and left
            // below 800; lux of exactly 800 stays.
            !enabled || effectiveThreshold == null ||
                smoothedLux < exitLux(effectiveThreshold, hysteresis) -> Decision.EXIT
            else -> Decision.STAY
        }
    }

    enum class Decision { ENTER, STAY, EXIT, NONE }

    fun exitLux(thresholdLux: Int, hysteresis: Double): Double = thresholdLux * hysteresis
}
