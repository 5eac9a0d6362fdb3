/*
 * Runs a greedy per-bin allocation of observing time over a planned set of targets. For each night
 * it walks the bins in order and finds the targets that still have an open filter in each bin. It
 * closes the rest of the night when a move to a new target no longer fits. It hands the bin's free
 * seconds to rank groups in turn, then converts each target's seconds back into reduced
 * requirements. Bin tallies, tracked-only bins, gate closures, finishing nights and the residual
 * requirements go into one AllocationResult.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.scheduler.TimeGrid

/**
 * The per-bin greedy allocator: walks each night bin by bin, shares each bin's free seconds
 * among the ready targets in rank order, and draws those shares off the targets' remaining
 * requirements.
 */
internal object NightAllocator {
    /**
     * Allocates [targets]'s portfolio plan; when [tracked] is non-empty the same loop also
     * reports the bins in which only tracked targets were ready and tracked targets received
     * time ([AllocationResult.isTrackedSole]). [withRecipients] additionally records the
     * targets served in each bin ([AllocationResult.recipientsAt]).
     */
    fun allocate(
        coverage: NightCoverage,
        targets: IntArray,
        tracked: IntArray = IntArray(0),
        withRecipients: Boolean = false
    ): AllocationResult {
        val targetCount = coverage.targetCount
        val targetList = BooleanArray(targetCount).also { plan -> targets.forEach { plan[it] = true } }
        // Only targets that are both in the plan and usable are ever examined, so other targets
        // keep their full remaining requirement.
        val candidates = (0 until targetCount).filter { targetList[it] && coverage.targetUsable[it] }.toIntArray()
        val trackedSet = BooleanArray(targetCount).also { flags -> tracked.forEach { flags[it] = true } }
        val trackedAny = tracked.isNotEmpty()
        // Requirements are worked off in a copy, so the coverage's own yields stay unchanged
        // across calls.
        val remaining = Array(targetCount) { coverage.filterYields[it].copyOf() }
        // Finishing night per target; it stays -1 until the target has no open filter left after
        // some night.
        val target = IntArray(targetCount) { -1 }
        val nightCount = coverage.nightLimit
        fun perns(): List<DoubleArray> = List(nightCount) { night -> DoubleArray(coverage.nightCounts[night]) }
        val allocated = perns()
        val trackedAlloc = perns()
        val trackedSole = List(nightCount) { night -> BooleanArray(coverage.nightCounts[night]) }
        val gateClosed = List(nightCount) { night -> BooleanArray(coverage.nightCounts[night]) }
        val recipients = if (withRecipients) {
            List(nightCount) { night -> arrayOfNulls<IntArray>(coverage.nightCounts[night]) }
        } else {
            null
        }
        // These scratch buffers are sized once and reused in every bin, so the bin loop allocates
        // only the served array.
        val rankedBuf = IntArray(candidates.size)
        val weightBuf = DoubleArray(candidates.size)
        val shareBuf = DoubleArray(candidates.size)
        val wfBuf = IntArray(candidates.size)
        // Kept at least 1 so the slot buffers exist even when no target has filters.
        val maxSlots = (coverage.filterYields.maxOfOrNull { it.size } ?: 0).coerceAtLeast(1)
        val slotFilter = IntArray(maxSlots)
        val slotWeight = DoubleArray(maxSlots)
        val slotFill = DoubleArray(maxSlots)
        val wfSlotBuf = IntArray(maxSlots)
        // Targets that received time in the previous bin.
        val heldLastBin = BooleanArray(targetCount)

        for (night in 0 until nightCount) {
            val rate = coverage.derates[night]
            val grid: TimeGrid = coverage.usedNights[night]
            // Continuity and the last holders reset at each night start, so a night's first served
            // bin is always treated as a move.
            heldLastBin.fill(false)
            var lastHolders = IntArray(0)
            var bin = 0
            while (bin < coverage.nightCounts[night]) {
                // A fully dark bin gets no allocation and breaks continuity, so the next served
                // bin counts as a move.
                if (coverage.isFullyDark(night, bin)) {
                    heldLastBin.fill(false)
                    bin++
                    continue
                }
                // Compact the candidates to those with an open, unfinished filter in this bin.
                var ready = 0
                for (k in candidates) {
                    val needs = remaining[k]
                    var open = false
                    for (f in needs.indices) {
                        // A filter counts as open only when it is usable, has more than half a
                        // unit left, and the plan mask allows it in this night and bin; residue of
                        // 0.5 or less is treated as done.
                        if (coverage.filterUsable[k][f] && needs[f] > 0.5 && coverage.planMasks[k][f][night][bin]) {
                            open = true
                            break
                        }
                    }
                    if (open) {
                        rankedBuf[ready++] = k
                    }
                }
                // With nobody ready the bin stays at zero, and continuity is lost for the next
                // bin.
                if (ready == 0) {
                    heldLastBin.fill(false)
                    bin++
                    continue
                }
                // If any ready target was served in the previous bin, no move is needed and the
                // end-of-night gate is skipped.
                var continuing = false
                for (i in 0 until ready) {
                    if (heldLastBin[rankedBuf[i]]) {
                        continuing = true
                        break
                    }
                }
                if (!continuing) {
                    // Moving the rig to a new target: close the rest of the night when even the
                    // cheapest transition would run past the night's end.
                    var transition = Long.MAX_VALUE
                    // lastHolders survives skipped bins within the night, so after a gap the move
                    // is costed from the targets served most recently.
                    if (lastHolders.isEmpty()) {
                        transition = coverage.minMinutes
                    } else {
                        for (i in 0 until ready) {
                            for (from in lastHolders) {
                                val cost = coverage.transitionMinutes(from, rankedBuf[i])
                                if (cost < transition) {
                                    transition = cost
                                }
                            }
                        }
                    }
                    // For example, bin time 1000, cheapest transition 5 and maxMinutes 30 give
                    // 1035, which is at least a last start of 1030. This bin and all later ones
                    // are marked closed, and the night ends here.
                    if (grid.binTimeAt(bin) + transition + coverage.maxMinutes >= coverage.lastStarts[night]) {
                        for (b in bin until coverage.nightCounts[night]) {
                            gateClosed[night][b] = true
                        }
                        break
                    }
                }
                // Rank ascending (insertion sort, stable for equal ranks).
                for (i in 1 until ready) {
                    val key = rankedBuf[i]
                    var j = i - 1
                    while (j >= 0 && coverage.ranks[rankedBuf[j]] > coverage.ranks[key]) {
                        rankedBuf[j + 1] = rankedBuf[j]
                        j--
                    }
                    rankedBuf[j + 1] = key
                }
                // Each ready target's demand: seconds needed to finish its open filters.
                for (i in 0 until ready) {
                    val k = rankedBuf[i]
                    var demand = 0.0
                    val needs = remaining[k]
                    for (f in needs.indices) {
                        if (coverage.filterUsable[k][f] && needs[f] > 0.5 && coverage.planMasks[k][f][night][bin]) {
                            // This uses the same open-filter test as the split below, so a
                            // target's demand equals the sum of its slot weights.
                            demand += secondsFor(needs[f], coverage.filterCosts[k][f], rate)
                        }
                    }
                    weightBuf[i] = demand
                    shareBuf[i] = 0.0
                }
                // Hand out the bin's free seconds one rank group at a time.
                var free = coverage.gridStep - coverage.visibility[night][bin]
                var first = 0
                // Rank groups are filled strictly in order, so a later group gets only what
                // earlier groups left over.
                while (first < ready && free > 1e-9) {
                    var end = first
                    while (end < ready && coverage.ranks[rankedBuf[end]] == coverage.ranks[rankedBuf[first]]) {
                        end++
                    }
                    free -= waterFill(free, weightBuf, shareBuf, first, end, wfBuf)
                    first = end
                }
                var total = 0.0
                var trackedTotal = 0.0
                // allTracked looks at every ready target, including those that got no share.
                var allTracked = true
                var holders = 0
                for (i in 0 until ready) {
                    val k = rankedBuf[i]
                    if (!trackedSet[k]) {
                        allTracked = false
                    }
                    val share = shareBuf[i]
                    if (share > 1e-9) {
                        holders++
                        val needs = remaining[k]
                        var slots = 0
                        for (f in needs.indices) {
                            if (coverage.filterUsable[k][f] && needs[f] > 0.5 && coverage.planMasks[k][f][night][bin]) {
                                slotFilter[slots] = f
                                slotWeight[slots] = secondsFor(needs[f], coverage.filterCosts[k][f], rate)
                                slotFill[slots] = 0.0
                                slots++
                            }
                        }
                        // Split the target's share across its open filters.
                        waterFill(share, slotWeight, slotFill, 0, slots, wfSlotBuf)
                        for (s in 0 until slots) {
                            val f = slotFilter[s]
                            // Seconds are turned back into requirement units. For example, 120 s
                            // at rate 0.5 and cost 60 removes 1 unit. The result is clamped so
                            // requirements never go negative.
                            needs[f] = (needs[f] - slotFill[s] * rate / coverage.filterCosts[k][f]).coerceAtLeast(0.0)
                        }
                        total += share
                        if (trackedSet[k]) {
                            trackedTotal += share
                        }
                    }
                }
                allocated[night][bin] = total
                trackedAlloc[night][bin] = trackedTotal
                // This is set only when tracking was requested, every ready target is tracked, and
                // tracked targets actually received time.
                if (trackedAny && allTracked && trackedTotal > 1e-9) {
                    trackedSole[night][bin] = true
                }
                heldLastBin.fill(false)
                // Served targets are listed in rank order.
                val served = IntArray(holders)
                var filled = 0
                for (i in 0 until ready) {
                    if (shareBuf[i] > 1e-9) {
                        heldLastBin[rankedBuf[i]] = true
                        served[filled++] = rankedBuf[i]
                    }
                }
                // lastHolders and recipients change only when someone was served, so an unserved
                // bin keeps the previous holders for move costing.
                if (holders > 0) {
                    lastHolders = served
                    if (recipients != null) {
                        recipients[night][bin] = served
                    }
                }
                bin++
            }
            // The first night after which a target has no open filter left is its finishing night.
            for (k in candidates) {
                // Set once; the test ignores plan masks, so a filter that is usable but masked out
                // for the rest of the night still keeps the target unfinished.
                if (target[k] < 0) {
                    val needs = remaining[k]
                    var open = false
                    for (f in needs.indices) {
                        if (coverage.filterUsable[k][f] && needs[f] > 0.5) {
                            open = true
                            break
                        }
                    }
                    if (!open) {
                        target[k] = night
                    }
                }
            }
        }
        // The visibility array is passed as the reservation, so AllocationResult.freeSecondsAt
        // subtracts it along with the allocation.
        return AllocationResult(
            coverage.gridStep,
            allocated,
            trackedAlloc,
            trackedSole,
            gateClosed,
            target,
            remaining,
            recipients,
            coverage.visibility
        )
    }

    /** Seconds needed to work off [amount] of requirement at [cost] per unit and [rate]; infinite when either is not positive. */
    private fun secondsFor(amount: Double, cost: Int, rate: Double): Double =
        if (rate > 0.0 && cost > 0) amount * cost / rate else Double.POSITIVE_INFINITY

    /**
     * Water-fills [amount] over the demands in [from, to): the smallest demands are met in full,
     * and the rest get equal shares. Grants land in [grants]; returns the amount handed out.
     */
    private fun waterFill(
        amount: Double,
        demands: DoubleArray,
        grants: DoubleArray,
        from: Int,
        to: Int,
        order: IntArray
    ): Double {
        // order holds absolute indices into demands and grants, sorted by ascending demand with a
        // stable insertion sort.
        val count = to - from
        // With an empty range or nothing to give, grants are left untouched; callers zero them
        // beforehand.
        if (count > 0 && amount > 0.0) {
            for (i in 0 until count) {
                order[i] = from + i
            }
            for (i in 1 until count) {
                val key = order[i]
                var j = i - 1
                while (j >= 0 && demands[order[j]] > demands[key]) {
                    order[j + 1] = order[j]
                    j--
                }
                order[j + 1] = key
            }
            var left = amount
            var total = 0.0
            var i = 0
            while (i < count) {
                val index = order[i]
                // The even share is recomputed over those still waiting. For 90 over demands 10,
                // 50 and 60: 10 is met, then 80/2 = 40 is below 50, so both get 40, for a total of
                // 90.
                val even = left / (count - i)
                if (demands[index] <= even) {
                    grants[index] = demands[index]
                    left -= demands[index]
                    total += demands[index]
                    i++
                    continue
                }
                for (j in i until count) {
                    grants[order[j]] = even
                }
                total += even * (count - i)
                break
            }
            // When every demand fits, the total is less than amount; the cap only guards against
            // rounding above amount.
            return total.coerceAtMost(amount)
        }
        return 0.0
    }
}
