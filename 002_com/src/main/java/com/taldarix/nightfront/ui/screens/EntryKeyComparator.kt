package com.taldarix.nightfront.ui.screens

import kotlin.comparisons.compareValues

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Orders entries only by their String key in natural order; values never affect the result.
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = compareValues(a.key, b.key)
}
