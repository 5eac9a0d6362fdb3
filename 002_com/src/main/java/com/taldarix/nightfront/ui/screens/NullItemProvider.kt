package com.taldarix.nightfront.ui.screens

/**
 * Content-type provider for an indexed list: reads the item at the index and gives no content type.
 *
 * @param items the list of items.
 */
internal class NullItemProvider(
    private val items: List<*>,
) : (Int) -> Any? {
    fun nullItem(index: Int): Any? {
        // The read still throws for an index outside items; every item gets the null content type.
        items[index]
        return null
    }
    override fun invoke(index: Int): Any? = nullItem(index)
}
