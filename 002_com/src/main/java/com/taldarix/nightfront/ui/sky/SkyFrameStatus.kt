/*
 * Holds the sky frame's status as one immutable value: credits, offline and loading flags, the
 * refused-file count, NINA frame flags and counts, and two optional notes, with EMPTY as a
 * ready-made blank instance.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SkyCredits

/** Status of the sky frame. */
data class SkyFrameStatus(
    val credits: SkyCredits,
    val offline: Boolean,
    val loading: Boolean,
    val refusedFiles: Int,
    val ninaTooWide: Boolean,
    /** Counts of skipped and unreadable NINA frames. */
    val ninaRotatedSkipped: Int,
    val ninaUnreadable: Int,
    val ninaMissing: String? = null,
    val deepZoomNote: String? = null,
) {
    companion object {
        @JvmStatic
        val EMPTY = SkyFrameStatus(
            SkyCredits(emptyList(), emptyList()),
            offline = false,
            loading = false,
            refusedFiles = 0,
            ninaTooWide = false,
            ninaRotatedSkipped = 0,
            ninaUnreadable = 0,
        )
    }
}
