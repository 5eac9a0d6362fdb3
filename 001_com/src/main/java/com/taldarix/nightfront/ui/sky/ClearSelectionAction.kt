/*
 * Callable wrapper that removes the given entry's id from the gallery state's selection when
 * invoked.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry

internal class ClearSelectionAction(private val state: GalleryState, private val entry: GalleryEntry) : () -> Unit {
    override fun invoke() { state.deselect(entry.id) }
}
