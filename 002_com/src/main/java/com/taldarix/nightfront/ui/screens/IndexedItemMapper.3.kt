package com.taldarix.nightfront.ui.screens

class IndexedItemMapper(
    private val function: (Int, Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the list's indices.
     */
    override fun invoke(p1: Int): Any? = function(p1, list[p1])
}
