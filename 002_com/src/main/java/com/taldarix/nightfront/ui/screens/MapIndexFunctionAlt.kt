package com.taldarix.nightfront.ui.screens

class MapIndexFunctionAlt<T, R>(private val transform: (T) -> R, private val items: List<T>) : (Int) -> R {
    override fun invoke(index: Int): R = mapIndex(index)

    /**
     * The index must lie within items. The transform runs on every call and its result is not
     * cached.
     */
    fun mapIndex(index: Int) = transform(items[index])
}
