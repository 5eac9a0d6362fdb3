package com.taldarix.nightfront.ui.sky

/**
 * UI-facing facts about a frame tab.
 */
data class FrameTabFacts(
    val id: String,
    val name: String,
    val fieldDeg: Pair<Double, Double>?,
    /** A file is set for the tab. */
    val hasFile: Boolean,
    /** Coordinates are on hand. */
    val resolved: Boolean,
    val changedOnDisk: Boolean,
    /** Shown, never written. */
    val readOnly: Boolean
)
