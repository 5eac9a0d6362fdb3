package com.taldarix.nightfront.ninalog

/** Orders map entries by value, largest first. */
class EntryValueComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped to reverse the order; an entry with a null value sorts after all
     * others.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
}
