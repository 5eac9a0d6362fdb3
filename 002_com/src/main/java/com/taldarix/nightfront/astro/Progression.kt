package com.taldarix.nightfront.astro

/**
 * A value starting at [origin] that advances by half a [step] per index
 * (1, 2, 3…): 0, 0.5, 1.0, 1.5 steps for n = 1..4. A missing [step] keeps
 * every value at [origin].
 */
internal class Progression(private val origin: Double, val step: Double?) {

    /** The value for the `stepNumber`-th index (1-based). */
    fun valueAt(stepNumber: Int): Double = origin + (stepNumber - 1) / 2.0 * (step ?: 0.0)
}
