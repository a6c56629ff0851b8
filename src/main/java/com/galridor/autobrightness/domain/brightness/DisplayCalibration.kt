package com.galridor.autobrightness.domain.brightness

import kotlin.math.roundToInt

/**
 * The calibration renderer: a brightness-LEVEL → measured-RAW mapping built from
 * measured points, used to pick the level for a raw reading.
 */
class DisplayCalibration private constructor(
    /** Measured points, strictly ascending in [Point.raw]. */
    val points: List<Point>
) {
    /** One measured point: the [level] and the [raw] value measured at it. */
    data class Point(val level: Int, val raw: Double)

    /**
     * The level for [raw]: linear interpolation between the bracketing points; the first
     * point's level at or below the first raw; the last segment extended linearly beyond
     * the last raw. NULL for a non-finite/negative [raw] or a non-finite result. An empty
     * calibration is never emitted ([of] returns null for <2 points).
     */
    fun levelFor(raw: Double): Int? {
        if (raw < 0.0 || raw.isInfinite() || raw.isNaN()) return null
        val first = points.first()
        val last = points.last()
        val level = when {
            raw <= first.raw -> first.level.toDouble()
            raw <= last.raw -> {
                // Interior: linear on the bracketing segment.
                val i = points.indexOfFirst { raw <= it.raw }
                // Here raw is above the first raw and at most the last, so i is at least 1 and
                // never -1.
                val p0 = points[i - 1]
                val p1 = points[i]
                // Raws strictly ascend, so the denominator is never zero. Points 10:2.0 and 25:5.0
                // with raw 3.5 give t 0.5 and level 17.5, rounded to 18.
                val t = (raw - p0.raw) / (p1.raw - p0.raw)
                p0.level + t * (p1.level - p0.level)
            }
            else -> {
                // Beyond the last point: extend the final segment linearly.
                val p0 = points[points.size - 2]
                // Not clamped: points 200:80.0 and 255:100.0 with raw 120 give slope 2.75 and
                // level 310.
                val slope = (last.level - p0.level).toDouble() / (last.raw - p0.raw)
                last.level + (raw - last.raw) * slope
            }
        }
        /**
         * roundToInt throws on NaN, so non-finite results become null first.
         */
        return level.takeIf { !it.isInfinite() && !it.isNaN() }?.roundToInt()
    }

    /** Repository encoding: `level:raw,level:raw,...` in point order. */
    fun encode(): String = points.joinToString(",") { "${it.level}:${it.raw}" }

    companion object {
        /** The brightness levels sampled by a calibration. */
        val LEVELS: List<Int> = listOf(1, 5, 10, 25, 50, 75, 100, 128, 150, 175, 200, 225, 255)

        const val HBM_ABOVE = 255

        fun of(points: List<Point>): DisplayCalibration? {
            if (points.size < 2) return null
            // A non-finite raw would poison the interpolation.
            if (points.any { it.raw.isInfinite() || it.raw.isNaN() }) return null
            // Strictly ascending in raw.
            if (points.zipWithNext().any { (a, b) -> b.raw <= a.raw }) return null
            // Copied so later changes to the caller's list cannot break the ordering.
            return DisplayCalibration(points.toList())
        }

        /** Parses the repository encoding; null on any malformation. */
        fun decode(encoded: String): DisplayCalibration? = runCatching {
            // An empty string splits into one empty token and fails the require. Bad numbers
            // throw, which also yields null.
            val pts = encoded.split(",").map { token ->
                val parts = token.trim().split(":")
                require(parts.size == 2)
                Point(parts[0].trim().toInt(), parts[1].trim().toDouble())
            }
            of(pts)
        }.getOrNull()
    }
}
