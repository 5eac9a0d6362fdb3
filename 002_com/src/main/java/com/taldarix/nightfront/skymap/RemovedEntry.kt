package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** A removed entry, the files left behind, and whether the entry is still referenced. */
data class RemovedEntry(
    private val entry: GalleryEntry,
    private val leftovers: List<Path>,
    private val stillReferenced: Boolean,
) {
    /**
     * Public read-only view of the private flag; entry and leftovers stay private.
     */
    val isStillReferenced: Boolean get() = stillReferenced

    override fun toString(): String =
        "Removed(entry=$entry, leftovers=$leftovers, stillReferenced=$stillReferenced)"
}
