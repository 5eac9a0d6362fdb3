package com.taldarix.nightfront.discovery

/** A sky area made of one field or a grid of fields. */
data class MosaicExtent(
    val columns: Int,
    val rows: Int,
    val widthDeg: Double,
    val heightDeg: Double,
) {
    /**
     * Number of fields in the grid; 3 columns by 2 rows gives 6.
     */
    val cellCount: Int get() = columns * rows

    /** "1" for a single field, otherwise "columns×rows". */
    val label: String get() = if (cellCount == 1) "1" else "$columns×$rows"
}
