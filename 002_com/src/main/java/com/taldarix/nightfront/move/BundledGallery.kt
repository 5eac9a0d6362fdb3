package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/**
 * The gallery carried by a bundle. [included] tells whether the gallery is
 * part of the bundle; [entryIds] and [samples] default to empty.
 */
@Serializable
data class BundledGallery(
    val included: Boolean,
    /** Identifiers of the gallery entries carried. */
    val entryIds: List<String> = emptyList(),
    /** Sample images from the gallery. */
    val samples: List<GallerySample> = emptyList(),
) {
    /**
     * An empty companion still lets extension functions be declared on it and called as
     * BundledGallery.name().
     */
    companion object
}
