package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CatalogTarget
import java.nio.file.Path

/**
 * The data-only half of a post row.
 */
data class PostRowSeed(
    val path: Path,
    /** Each file's own recognized name/position/scale. */
    val input: CatalogTarget,
)
