/*
 * Orders transits by one column. Each trip is mapped to a nullable comparable key, keyless trips
 * go to the end, and the rest are compared directly or with the pair swapped when reversed. A null
 * sort state returns the input list unchanged.
 */
package com.taldarix.nightfront.ui

import kotlin.math.abs

/** Sorts transits by a chosen column; transits without a key for that column go last. */
internal object TransitSorter {
    /**
     * The list index is the priority key, so "alert" (0) sorts first; a non-blank level not in the
     * list gets 4 and sorts after "low".
     */
    private val PRIORITY_LEVELS = listOf("alert", "high", "medium", "low")

    fun sortTransits(trips: List<TripDetails>, state: TransitSortState?): List<TripDetails> {
        if (state == null) return trips
        // sortedWith is stable, so transits with equal keys keep their incoming order.
        return trips.sortedWith { a, b -> compareTransits(state, a, b) }
    }

    private fun sortKey(trip: TripDetails, column: SortColumn): Comparable<*>? {
        val r = trip.candidate
        val e = r.record.elements
        return when (column) {
            SortColumn.Planet -> trip.planetName.lowercase()
            // Negated so that larger values come first in ascending order.
            SortColumn.Observable -> -r.impactParameter
            SortColumn.Ingress -> r.endMillis
            SortColumn.Mid -> r.stepMillis
            SortColumn.Egress -> r.windowMillis
            SortColumn.Window -> r.spanMillis
            SortColumn.MaxAlt -> -r.radiusRatio
            // Only finite values count as a key; NaN and infinities sort last.
            SortColumn.Depth -> e.depthMmag?.takeIf { abs(it) <= Double.MAX_VALUE }?.let { -it }
            SortColumn.HostV -> e.hostVMag?.takeIf { abs(it) <= Double.MAX_VALUE }
            SortColumn.Priority -> {
                val level = e.exoClockPriority?.trim()?.lowercase()
                if (level.isNullOrEmpty()) null else {
                    val idx = PRIORITY_LEVELS.indexOf(level)
                    if (idx >= 0) idx else PRIORITY_LEVELS.size
                }
            }
            SortColumn.Status -> when {
                trip.canReserve -> 0
                trip.status == "Already reserved" -> 1
                else -> 2
            }
        }
    }

    private fun compareTransits(state: TransitSortState, a: TripDetails, b: TripDetails): Int {
        val ak = sortKey(a, state.column)
        val bk = sortKey(b, state.column)
        return when {
            ak == null && bk == null -> 0
            // The null checks run before the reversed check, so keyless transits stay last in both
            // directions.
            ak == null -> 1
            bk == null -> -1
            state.reversed -> compareKeys(bk, ak)
            else -> compareKeys(ak, bk)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareKeys(a: Comparable<*>, b: Comparable<*>): Int {
        // Both keys come from the same column's branch, so they share one type and this unchecked
        // cast holds.
        a as Comparable<Any>
        return a.compareTo(b)
    }
}
