/*
 * Callable wrapper that hands the gallery state and the entry to deleteEntry when invoked.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry

internal class DeleteEntryAction(private val state: GalleryState, private val entry: GalleryEntry) : () -> Unit {
    override fun invoke() { deleteEntry(state, entry) }
}
