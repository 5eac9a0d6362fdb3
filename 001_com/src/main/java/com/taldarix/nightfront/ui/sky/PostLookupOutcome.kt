package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CatalogTarget
import java.nio.file.Path

/**
 * The whole of one post look-up, handed back together: the row seeds, an
 * optional template and notice, and the folder the rows live in.
 */
data class PostLookupOutcome(
    val seeds: List<PostRowSeed>,
    /** The resolved target the review field seeds from, if any. */
    val template: CatalogTarget?,
    /** A note for the user, or null. */
    val notice: String?,
    /**
     * Where the rows actually live, when that differs from where the user
     * pointed. Null keeps the panel where the user aimed it.
     */
    val folder: Path? = null,
)
