package com.taldarix.nightfront.ninalog

/**
 * Reports progress as a fraction from 0.0 to 1.0. [rescale] maps it linearly, clamped, onto a
 * parent's range.
 */
fun interface FractionRange {
    /**
     * Under rescale(0.5, 0.9), a reported 0.5 becomes 0.7, and 1.2 is clamped to 1.0, giving 0.9.
     */
    fun reached(fraction: Double)

    /** Map this range onto the parent's [lo, hi]. */
    fun rescale(lo: Double, hi: Double): FractionRange =
        FractionRange { fraction -> reached(lo + (hi - lo) * fraction.coerceIn(0.0, 1.0)) }

    companion object {
        /** A sink that ignores progress. */
        val noOp = FractionRange { }
    }
}

/** The other names the progress sink goes by. */
typealias ProgressListener = FractionRange
typealias LogStreamOpener = FractionRange
