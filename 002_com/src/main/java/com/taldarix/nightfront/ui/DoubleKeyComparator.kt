/*
 * Orders ObservingWindow values by duration, longest first, because the arguments are swapped.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.ObservingWindow

private class DoubleKeyComparator<T: ObservingWindow> :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues(o2.duration, o1.duration)
}
