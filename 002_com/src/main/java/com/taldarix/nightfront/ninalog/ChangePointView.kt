package com.taldarix.nightfront.ninalog

/**
 * A titled group of display lines describing a change point.
 */
data class ChangePointView(
    val title: String,
    val lines: List<String>,
)
