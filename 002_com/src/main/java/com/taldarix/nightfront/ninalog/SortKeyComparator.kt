/*
 * Orders NinaSpan values by start, earliest first; other types throw ClassCastException.
 */
package com.taldarix.nightfront.ninalog

class SortKeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as NinaSpan).start, (b as NinaSpan).start)
}
