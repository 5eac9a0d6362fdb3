package com.taldarix.nightfront.dispatch.plan

/**
 * Result of a plan-generation walk: the recorded position per bin, the bins whose start is
 * locked, and the number of bins walked.
 */
data class PlanSeedRecord(
    val selection: Map<Int, Double>,
    val lockStartBins: Set<Int>,
    val binCount: Int,
    /** The first bin where the scored pick differed from the delegate's pick, or null. */
    val firstUnfaithfulBin: Int? = null,
) {
    /** [selection], plus an entry of 0.0 at [binCount] + each locked bin when [locking]. */
    fun selectionWithLocks(locking: Boolean): Map<Int, Double> =
        if (!locking) selection else selection + buildMap {
            // Keys are offset by binCount, e.g. binCount 10 and locked bin 3 give key 13. On a
            // clashing key the lock entry wins.
            for (lockedBin in lockStartBins) put(binCount + lockedBin, 0.0)
        }
}
