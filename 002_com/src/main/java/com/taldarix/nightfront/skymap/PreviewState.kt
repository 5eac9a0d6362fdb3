package com.taldarix.nightfront.skymap

/**
 * What the sheet's preview slot shows: a ready transform, or an
 * explicit refusal reason.
 */
sealed interface PreviewState {
    /** The composed preview step plus which fields it covers. */
    data class Ready(
        val transform: (GalleryEntry) -> GalleryEntry,
        val positionEdited: Boolean,
        val positionHint: Pair<Double, Double>?,
        val scaleEdited: Boolean,
        val scaleHint: Double?,
    ) : PreviewState

    /** Preview refused with a named reason shown inline. */
    data class Refused(val reason: String) : PreviewState
}
