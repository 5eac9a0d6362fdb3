/*
 * Sorts map entries by their String keys, alphabetically ascending; other types throw.
 */
package com.taldarix.nightfront.ninalog

class KeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
