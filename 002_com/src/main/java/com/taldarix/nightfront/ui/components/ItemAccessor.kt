package com.taldarix.nightfront.ui.components

/** Content type for the item at an index; the items carry none, so this is always null. */
internal class ItemAccessor(private val items: List<*>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items before null is returned.
        items[index]
        return null
    }
}
