package com.taldarix.nightfront.ui

/**
 * Rows compared here need non-empty bands, since max() throws on an empty collection.
 */
object MoonTextFormatter {
    /** Orders rows by their highest band, highest first. */
    val MaxValueComparator: Comparator<AvoidRow> = compareByDescending { it.bands.max() }
}
