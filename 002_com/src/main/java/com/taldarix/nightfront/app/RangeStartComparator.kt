package com.taldarix.nightfront.app

import kotlin.ranges.LongRange

/** Orders [LongRange]s by their first value. */
class RangeStartComparator : Comparator<LongRange> {
    /**
     * Ranges sharing a first value compare equal, whatever their last value.
     */
    override fun compare(a: LongRange, b: LongRange): Int = compareValues(a.first, b.first)
}
