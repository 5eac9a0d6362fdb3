package com.taldarix.nightfront.transit

/**
 * Running skip tally by reason, kept in first-seen order. Reason strings are the rows of the
 * breakdown.
 */
class SkipTally {
    private val counts = LinkedHashMap<String, Int>()

    /**
     * The first add of a reason appends it, which fixes its place in the order.
     */
    fun add(reason: String) { counts[reason] = (counts[reason] ?: 0) + 1 }
    /**
     * toMap copies, so later adds don't change an earlier snapshot.
     */
    fun snapshot(): Map<String, Int> = counts.toMap()
}
