/*
 * Orders TargetWindow values ascending by start, so the earliest start comes first.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.TargetWindow

private class ComparableKeyComparator<T: TargetWindow> :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues(o1.start, o2.start)
}
