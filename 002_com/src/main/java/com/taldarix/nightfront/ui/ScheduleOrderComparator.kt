package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.Target

// Orders targets by their rank; targets without a rank sort last. No tie-breaker.
class ScheduleOrderComparator(private val ranks: HashMap<String, Int>) : Comparator<Target> {
    override fun compare(o1: Target, o2: Target): Int {
        // A missing rank becomes Int.MAX_VALUE, so unranked targets sort last and tie with a
        // target ranked Int.MAX_VALUE.
        val rank1 = ranks[o1.displayName] ?: Int.MAX_VALUE
        val rank2 = ranks[o2.displayName] ?: Int.MAX_VALUE
        // compareTo avoids the overflow that subtracting ranks could cause.
        return rank1.compareTo(rank2)
    }
}
