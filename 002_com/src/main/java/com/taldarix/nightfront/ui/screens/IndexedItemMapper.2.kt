package com.taldarix.nightfront.ui.screens

class IndexedItemMapper<T, R>(
    private val mapper: (Int, T) -> R,
    private val items: List<T>,
) {
    /**
     * i must lie within items' bounds, else the read throws before mapper runs.
     */
    operator fun invoke(i: Int) = mapper(i, items[i])
}
