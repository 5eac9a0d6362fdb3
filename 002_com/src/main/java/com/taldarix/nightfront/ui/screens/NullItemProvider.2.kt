package com.taldarix.nightfront.ui.screens

/**
 * The read still enforces bounds: an out-of-range i throws instead of yielding null.
 */
class NullItemProvider(
    private val items: List<Any?>,
) {
    // Reads the item at i, then always yields null.
    operator fun invoke(i: Int) = items[i].let { null }
}
