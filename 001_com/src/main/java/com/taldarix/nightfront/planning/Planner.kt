package com.taldarix.nightfront.planning

class Planner {
    // Orders indices by the gap seconds of their fill, largest first.
    class GapDescendingComparator(private val fillOf: (Int) -> Fill) : Comparator<Int> {
        /**
         * Swapping b and a makes the order descending without reversing afterwards.
         */
        override fun compare(a: Int, b: Int): Int = compareValues(fillOf(b).gapSec, fillOf(a).gapSec)
    }

    // Orders indices by a key, largest first.
    class KeyDescendingComparator(private val key: (Int) -> Comparable<*>?) : Comparator<Int> {
        /**
         * compareValues ranks null lowest, so null keys sort last here.
         */
        override fun compare(a: Int, b: Int): Int = compareValues(key(b), key(a))
    }

    // Breaks ties of [next] by a key, smallest first.
    class ThenByKeyComparator(
        private val next: Comparator<Int>,
        private val key: (Int) -> Comparable<*>?,
    ) : Comparator<Int> {
        /**
         * takeIf turns a 0 into null, so the elvis operator falls through to the key only on a
         * tie. Null keys sort first.
         */
        override fun compare(a: Int, b: Int): Int = next.compare(a, b).takeIf { it != 0 }
            ?: compareValues(key(a), key(b))
    }

    // Breaks ties of [next] by the index itself, smallest first.
    class ThenByIndexComparator(private val next: Comparator<Int>) : Comparator<Int> {
        /**
         * Ending on the index makes the order total, so distinct indices never compare equal.
         */
        override fun compare(a: Int, b: Int): Int = next.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a, b)
    }

    // Breaks ties of [next] by each index's score, largest first.
    class ThenByScoreDescendingComparator(
        private val next: Comparator<Int>,
        private val scores: () -> DoubleArray,
    ) : Comparator<Int> {
        /**
         * scores is read twice on every tie, so it should be cheap to call.
         */
        override fun compare(a: Int, b: Int): Int = next.compare(a, b).takeIf { it != 0 }
            ?: compareValues(scores()[b], scores()[a])
    }

    // Orders observation lists by their total hours, largest first.
    class TotalHoursComparator : Comparator<List<FilterSpec>> {
        /**
         * An empty list sums to 0.0 and sorts after every list with positive hours.
         */
        override fun compare(a: List<FilterSpec>, b: List<FilterSpec>): Int = b.sumOf { it.hours }.compareTo(a.sumOf { it.hours })
    }

    // Breaks ties of [next] by the id of each list's first observation.
    class ThenByFirstIdComparator(private val next: Comparator<List<FilterSpec>>) : Comparator<List<FilterSpec>> {
        /**
         * Calls first(), so it throws on an empty list that ties.
         */
        override fun compare(a: List<FilterSpec>, b: List<FilterSpec>): Int = next.compare(a, b).takeIf { it != 0 }
            ?: a.first().id.compareTo(b.first().id)
    }

    // Breaks ties of [next] by the start time of each list's first observation.
    class ThenByFirstTimeComparator(private val next: Comparator<List<FilterSpec>>) : Comparator<List<FilterSpec>> {
        /**
         * Calls first(), so it throws on an empty list that ties.
         */
        override fun compare(a: List<FilterSpec>, b: List<FilterSpec>): Int = next.compare(a, b).takeIf { it != 0 }
            ?: a.first().startTime.compareTo(b.first().startTime)
    }
}
