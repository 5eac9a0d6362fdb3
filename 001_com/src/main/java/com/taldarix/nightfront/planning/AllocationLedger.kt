package com.taldarix.nightfront.planning

/**
 * The allocation state of a candidate schedule: for every night and bin, the seconds
 * allocated in total and to tracked targets, plus per-bin flags.
 *
 * [finishNightOf] reads the per-night value from [finishNight].
 *
 * [sumWhere] sums the allocations selected by a per-night, per-bin predicate.
 * [recipientsAt] is null when [recipients] or its entry for the night is null.
 */
class AllocationLedger(
    private val binSeconds: Long,
    private val allocated: List<DoubleArray>,
    private val trackedAllocated: List<DoubleArray>,
    private val trackedSole: List<BooleanArray>,
    private val gateClosed: List<BooleanArray>,
    private val finishNight: IntArray,
    private val remaining: Array<DoubleArray>,
    private val recipients: List<Array<IntArray?>>?,
) {
    fun allocatedAt(night: Int, bin: Int): Double = allocated[night][bin]

    /**
     * A bin holds binSeconds in total, so this is its free time: with 300-second bins and 120
     * seconds allocated it returns 180.
     */
    fun unallocatedAt(night: Int, bin: Int): Double = binSeconds - allocated[night][bin]

    fun trackedAllocatedAt(night: Int, bin: Int): Double = trackedAllocated[night][bin]

    fun isTrackedSoleAt(night: Int, bin: Int): Boolean = trackedSole[night][bin]

    fun isGateClosedAt(night: Int, bin: Int): Boolean = gateClosed[night][bin]

    fun finishNightOf(night: Int): Int = finishNight[night]

    /**
     * Either null level gives null rather than throwing; a night present with a null bin entry
     * also yields null.
     */
    fun recipientsAt(night: Int, bin: Int): IntArray? = recipients?.get(night)?.get(bin)

    /** Sums the allocated seconds of the first [nightLimit] nights, [counts] bins each, where [predicate] holds. */
    fun sumWhere(
        nightLimit: Int,
        counts: IntArray,
        predicate: (night: Int, bin: Int) -> Boolean,
    ): Double {
        var sum = 0.0
        // counts must have at least nightLimit entries. A nightLimit of 0 sums nothing and returns
        // 0.0.
        for (night in 0 until nightLimit) {
            for (bin in 0 until counts[night]) {
                if (predicate(night, bin)) {
                    sum += allocated[night][bin]
                }
            }
        }
        return sum
    }
}
