package com.galridor.autobrightness.app.runtime

/** Gates of the periodic paths. */
object ProfileGates {
    /**
     * The circadian refresh runs only with scaling on and the sun's windows calculated; the time
     * and window arguments are the instant the refresh would act on.
     */
    @Suppress("UNUSED_PARAMETER")
    fun dynamicScaleGate(
        secondsOfDay: Double,
        morningStart: Double,
        morningEnd: Double,
        eveningStart: Double,
        eveningEnd: Double,
        calculatedWindowsAvailable: Boolean,
        scalingEnabled: Boolean,
    ): Boolean = scalingEnabled && calculatedWindowsAvailable
}
