package com.taldarix.nightfront.ninalog

/** Orders reductions by total minutes, largest first. */
class ReductionMinutesComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped to get the descending order; elements must be ReductionRecommendation.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as ReductionRecommendation).totalMinutes, (a as ReductionRecommendation).totalMinutes)
}
