/*
 * Applies the wrapped comparator first and, only on a tie, orders map entries by their keys'
 * natural order.
 */
package com.taldarix.nightfront.ninalog

class ThenByKeyComparator<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val result = comparator.compare(a, b)
        return if (result != 0) result else compareValues((a as Map.Entry<*, *>).key as Comparable<*>?, (b as Map.Entry<*, *>).key as Comparable<*>?)
    }
}
