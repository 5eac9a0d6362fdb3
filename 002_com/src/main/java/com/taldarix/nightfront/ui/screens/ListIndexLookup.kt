package com.taldarix.nightfront.ui.screens

// Reads the item at the index and reports no content type for it.
class ListIndexLookup(private val list: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the item is discarded.
        list[index]
        return null
    }
}
