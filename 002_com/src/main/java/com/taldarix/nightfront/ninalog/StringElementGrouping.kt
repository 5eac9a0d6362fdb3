/*
 * Grouping where each string is its own key, so eachCount tallies every distinct string.
 */
package com.taldarix.nightfront.ninalog

class StringElementGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
