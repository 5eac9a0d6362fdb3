/*
 * Orders map entries by their string keys only, using natural case-sensitive string order.
 */
package com.taldarix.nightfront.mosaic

import kotlin.comparisons.compareValues

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(
        a: Map.Entry<String, T>,
        b: Map.Entry<String, T>,
    ): Int = compareValues(a.key, b.key)
}
