/*
 * Uses the inner comparator and breaks its ties by reverse string order, so ISO-dated labels run
 * newest first.
 */
package com.taldarix.nightfront.processing

internal class TieBreakComparator(private val inner: Comparator<String>) : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        inner.compare(first, second).let { if (it != 0) it else second.compareTo(first) }
}
