package com.taldarix.nightfront.ninalog

/**
 * Result of the consistency check: [Raise] to a given degree, [TooFew] samples with the
 * shortfall, or [Consistent].
 */
sealed class ConsistencyResult2 {
    /** Raise to [toDeg] degrees. */
    data class Raise(val toDeg: Int) : ConsistencyResult2()

    /** Too few samples; [needMore] is the shortfall. */
    data class TooFew(val needMore: Int) : ConsistencyResult2()

    /** The check holds. */
    data object Consistent : ConsistencyResult2()
}
