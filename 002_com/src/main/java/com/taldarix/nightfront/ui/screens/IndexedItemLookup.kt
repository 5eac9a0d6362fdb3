package com.taldarix.nightfront.ui.screens

/** Type de contenu de chaque élément de la liste : toujours null. */
private class IndexedItemLookup(
    private val list: List<*>
) : (Int) -> Any? {
    /**
     * Reads the element only so that an out-of-range index throws; the result is discarded.
     */
    override fun invoke(p1: Int): Any? {
        list[p1]
        return null
    }
}
