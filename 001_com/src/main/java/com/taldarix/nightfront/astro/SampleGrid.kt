package com.taldarix.nightfront.astro

/**
 * Evenly-spaced grid of values starting at [origin]. 1-based indexing —
 * `valueAt(1)` is the first sample.
 */
internal class SampleGrid(private val origin: Double, val step: Double?) {
    /**
     * A null step makes every index return origin.
     */
    fun valueAt(oneBasedIndex: Int): Double = origin + (oneBasedIndex - 1) / 2.0 * (step ?: 0.0)
}
