/*
 * Keeps bins ordered by start time and maps an instant to its bin by binary search over a parallel
 * array of start times.
 */
package com.taldarix.nightfront.scoring2

import com.taldarix.nightfront.scheduler.BinInfo

class SortedBins(bins: List<BinInfo>) {
    private val bins: List<BinInfo> = bins.sortedWith(BinStartComparator())
    private val starts = LongArray(this.bins.size) { this.bins[it].epochSec }

    fun findBin(epochSec: Long): BinInfo? {
        if (starts.isEmpty()) return null

        // A miss resolves to the bin starting before epochSec, clamped to the valid indices.
        val found = starts.binarySearch(epochSec)
        // Example with starts [100, 200, 300]: 250 gives found -3 and index 1, the bin at 200. 50
        // gives index -1, clamped to the first bin.
        val index = if (found >= 0) found else -found - 2
        return bins[index.coerceIn(0, bins.lastIndex)]
    }

    private class BinStartComparator : Comparator<BinInfo> {
        override fun compare(o1: BinInfo, o2: BinInfo): Int = o1.epochSec.compareTo(o2.epochSec)
    }

    companion object {
        val empty: SortedBins
            get() = EMPTY

        private val EMPTY = SortedBins(emptyList())
    }
}
