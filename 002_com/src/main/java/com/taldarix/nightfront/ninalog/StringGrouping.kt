/*
 * Identity-keyed Grouping over strings; each sourceIterator call starts fresh from the source.
 */
package com.taldarix.nightfront.ninalog

class StringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
