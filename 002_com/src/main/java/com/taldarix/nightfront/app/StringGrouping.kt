package com.taldarix.nightfront.app

/** [Grouping] over a fixed group of strings, each of which is its own key. */
class StringGrouping(private val iterable: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = iterable.iterator()
    /**
     * Each string keys itself, so equal strings share one group.
     */
    override fun keyOf(element: String): String = element
}
