package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.MoonBrightness

/**
 * The moonlight model behind the moon tables: a sub's efficiency is the dark-sky share of its
 * background, 1 / (1 + scale · moonlight), with the moonlight after Krisciunas & Schaefer
 * ([MoonBrightness.relativeMoonlight]) and the scale fitted per filter.
 */
object MoonModel {

    /** The Moon ages of the table rows, in days: the middle of each day of the lunation. */
    val ageSteps: List<Double> = (0..29).map { it + 0.5 }

    /** The row values of a moon grid, one per table row. */
    fun rowValues(): List<Double> = ageSteps
    /** The name a new profile suggested for [filters] gets: the filters joined, as "L-Pro + Clear". */
    fun profileNameFor(filters: List<String>): String = filters.joinToString(" + ")

    /** The share of a dark-sky sub's signal-to-noise (squared) left under this Moon. */
    fun efficiency(scale: Double, phaseAngleDeg: Double, separationDeg: Double, moonAltDeg: Double, targetAltDeg: Double): Double =
        1.0 / (1.0 + scale * MoonBrightness.relativeMoonlight(phaseAngleDeg, separationDeg, moonAltDeg, targetAltDeg))

    /**
     * The separation, in whole degrees, a target at [targetAltDeg] needs from a Moon of [ageDays]
     * at [moonAltDeg] so that every separation from it up to 180° keeps the efficiency at or above
     * [threshold]; null when even 180° falls short.
     */
    fun count(scale: Double, targetAltDeg: Double, ageDays: Double, moonAltDeg: Double, threshold: Double): Double? {
        val phaseAngle = MoonBrightness.phaseAngleFromAge(ageDays)
        var needed: Int? = null
        for (sep in 180 downTo 0) {
            if (efficiency(scale, phaseAngle, sep.toDouble(), moonAltDeg, targetAltDeg) < threshold) break
            needed = sep
        }
        return needed?.toDouble()
    }
}
