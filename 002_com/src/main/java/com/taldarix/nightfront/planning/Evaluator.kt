package com.taldarix.nightfront.planning

/**
 * Trial allocations on one [NightCoverage], with comparisons between them
 * split by whether a point is active in [grid].
 */
internal class Evaluator(val context: NightCoverage, reserve: Boolean) {
    val grid = SkyStateGrid(context)
    /**
     * This baseline allocates only the covering targets; reachesThreshold reads its availability.
     */
    val result = NightAllocator.allocate(
        context, context.coveringTargets, withRecipients = reserve)

    /**
     * The result is the sorted union without duplicates; covering [3, 1] with slots [1, 5] gives
     * [1, 3, 5].
     */
    fun mergeSlots(slots: IntArray): IntArray =
        (context.coveringTargets + slots).distinct().toIntArray().also(IntArray::sort)

    fun withSlots(slots: IntArray, reserved: IntArray = IntArray(0)) =
        NightAllocator.allocate(context, mergeSlots(slots), reserved)

    fun activeScore(u: AllocationResult) =
        u.allocatedWhere(context.nightLimit, context.nightCounts) { g, i -> grid.isActive(g, i) }

    fun inactiveScore(u: AllocationResult) =
        u.allocatedWhere(context.nightLimit, context.nightCounts) { g, i -> !grid.isActive(g, i) }

    /**
     * Whether the tracked allocation of [u] on one night, summed over points
     * that are active or where [result] has more than 1.0 available, reaches
     * [threshold]; failing that, whether any such point is solely tracked.
     */
    fun reachesThreshold(u: AllocationResult, threshold: Double): Boolean {
        var sole = false
        for (g in 0 until context.nightLimit) {
            var slice = 0.0
            for (i in 0 until context.nightCounts[g]) {
                // The negated comparison also admits points whose availability is NaN, which a
                // plain `> 1.0` would skip.
                if (grid.isActive(g, i) || !(result.freeSecondsAt(g, i) <= 1.0)) {
                    slice += u.trackedAllocatedAt(g, i)
                    if (u.isTrackedSole(g, i)) sole = true
                }
            }
            // Sums are per night and never pooled across nights; the 1e-06 slack absorbs rounding,
            // and the first qualifying night returns.
            if (slice >= threshold - 1e-06) return true
        }
        return sole
    }

    /** Active and inactive allocation of [a] minus those of [b]. */
    fun difference(a: AllocationResult, b: AllocationResult): Fill =
        Fill(activeScore(a) - activeScore(b),
            inactiveScore(a) - inactiveScore(b))

    /**
     * Allocation of [a] minus that of [b], split into active and inactive
     * parts with each night's parts weighted by [num].
     */
    fun weightedDifference(
        a: AllocationResult,
        b: AllocationResult,
        num: DoubleArray,
    ): Fill {
        var active = 0.0
        var inactive = 0.0
        for (g in 0 until context.nightLimit) {
            var a0 = 0.0; var i0 = 0.0
            for (i in 0 until context.nightCounts[g]) {
                val delta = a.allocatedAt(g, i) - b.allocatedAt(g, i)
                // Each point's delta is split by the grid first, and the night weight is applied
                // to each night's sum afterwards.
                if (grid.isActive(g, i)) a0 += delta else i0 += delta
            }
            active += num[g] * a0
            inactive += num[g] * i0
        }
        return Fill(active, inactive)
    }

    /** Number of nights on which [a] allocates more than 1.0 beyond [b]. */
    fun countExceeding(a: AllocationResult, b: AllocationResult): Int =
        (0 until context.nightLimit).count { g ->
            (0 until context.nightCounts[g]).sumOf { i ->
                a.allocatedAt(g, i) - b.allocatedAt(g, i) } > 1.0
        }

    /** Sum of the available values of [u] over all points. */
    fun total(u: AllocationResult): Double = (0 until context.nightLimit).sumOf { g ->
        (0 until context.nightCounts[g]).sumOf { i -> u.freeSecondsAt(g, i) }
    }
}
