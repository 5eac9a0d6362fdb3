package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * The one solve asked of PixInsight: which file and what is known about it.
 */
data class PixInsightSolveRequest(
    val entryId: String,
    /** The image file PixInsight opens. */
    val source: Path,
    val widthPx: Int,
    val heightPx: Int,
    val scaleArcsecPerPx: Double?,
    val raDeg: Double?,
    val decDeg: Double?,
)
