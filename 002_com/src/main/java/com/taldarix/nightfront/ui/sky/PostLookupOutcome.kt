package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.PostRowInput
import java.nio.file.Path

/**
 * What the typed-object lookup brings back: the rows to add, an
 * optional template, an optional notice, and an optional folder.
 */
internal data class PostLookupOutcome(
    val seeds: List<PostRowSeed>,
    val template: PostRowInput?,
    val notice: String?,
    /** A folder for the post-files picker to open in; null otherwise. */
    val folder: Path? = null,
) {
    companion object {
        /**
         * Declared const, so the value 8 is inlined wherever it is used. Changing it needs those
         * callers recompiled.
         */
        const val maxSeeds: Int = 8
    }
}
