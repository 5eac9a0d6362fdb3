package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetWindow

/** Uses [comparator] first and breaks ties by start epoch. */
class ThenByComparator(private val comparator: Comparator<TargetWindow>) : Comparator<TargetWindow> {
    override fun compare(a: TargetWindow, b: TargetWindow): Int {
        val primary = comparator.compare(a, b)
        // Start epoch decides only on a primary tie; equal starts still give zero.
        return if (primary != 0) primary else compareValues(a.startEpochSec, b.startEpochSec)
    }
}
