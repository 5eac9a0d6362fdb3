package com.taldarix.nightfront.ui.screens

/**
 * Maps the item at an index of [items] through [transform].
 *
 * @param transform the mapping applied to the item.
 */
internal class IndexedItemMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; transform reruns on every call.
     */
    fun mapItem(index: Int): R = transform(items[index])
    override fun invoke(index: Int): R = mapItem(index)
}
