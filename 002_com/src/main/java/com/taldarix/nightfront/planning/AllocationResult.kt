package com.taldarix.nightfront.planning

/** Per-night, per-bin results of [NightAllocator.allocate]. */
class AllocationResult(
    private val binSec: Long,
    private val allocated: List<DoubleArray>,
    private val trackedAllocated: List<DoubleArray>,
    private val trackedSole: List<BooleanArray>,
    private val gateClosed: List<BooleanArray>,
    private val finishNight: IntArray,
    private val remaining: Array<DoubleArray>,
    private val recipients: List<Array<IntArray?>>?,
    private val reserved: List<DoubleArray>?,
) {
    fun allocatedAt(night: Int, bin: Int): Double = allocated[night][bin]

    /** Seconds of the bin left after its allocation and any reservation. */
    fun freeSecondsAt(night: Int, bin: Int): Double =
        if (reserved == null) {
            // This branch is not clamped; only the reserved branch is floored at zero. For
            // example, 300 s less 120 reserved less 200 allocated gives -20, reported as 0.
            binSec - allocated[night][bin]
        } else {
            (binSec - reserved[night][bin] - allocated[night][bin]).coerceAtLeast(0.0)
        }

    fun trackedAllocatedAt(night: Int, bin: Int): Double = trackedAllocated[night][bin]

    fun isTrackedSole(night: Int, bin: Int): Boolean = trackedSole[night][bin]

    /**
     * True from the bin where a move could no longer finish before the night's end through the
     * night's last bin. Those bins hold no allocation.
     */
    fun isGateClosed(night: Int, bin: Int): Boolean = gateClosed[night][bin]

    /** The night after which [target] has nothing left to do, or -1. */
    fun finishNightOf(target: Int): Int = finishNight[target]

    fun remainingAt(target: Int, filter: Int): Double = remaining[target][filter]

    /** The targets served in the bin, if any (recipients only — the pass that builds them). */
    fun recipientsAt(night: Int, bin: Int): IntArray? = recipients?.get(night)?.get(bin)

    /** Sums the allocation over the first [nights] nights' bins that [include] accepts. */
    fun allocatedWhere(nights: Int, binCounts: IntArray, include: (Int, Int) -> Boolean): Double {
        // binCounts gives each night's bin count. nights and those counts must not exceed what was
        // allocated, or the indexing throws.
        var total = 0.0
        for (night in 0 until nights) {
            val bins = binCounts[night]
            for (bin in 0 until bins) {
                if (include(night, bin)) {
                    total += allocated[night][bin]
                }
            }
        }
        return total
    }
}
