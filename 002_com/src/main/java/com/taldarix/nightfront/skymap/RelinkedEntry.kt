package com.taldarix.nightfront.skymap

/** A relinked entry, and whether it changed since posting. */
data class RelinkedEntry(
    private val entry: GalleryEntry,
    private val changedSincePosting: Boolean,
) {
    /**
     * Overrides the data-class default so the text begins "Relinked(" instead.
     */
    override fun toString(): String = "Relinked(entry=$entry, changedSincePosting=$changedSincePosting)"
}
