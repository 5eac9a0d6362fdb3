package com.taldarix.nightfront.mosaic

/**
 * A contiguous span of one gap class within a night band. `rowIndex` may be null.
 */
class Segment(
    val start: Long,
    val end: Long,
    val state: GapKind,
    val fraction: Float,
    val isFlagged: Boolean,
    val rowIndex: Int?,
) {
    /**
     * Half-open: start is inside and end is not, so adjacent segments never both match.
     */
    fun contains(sec: Double): Boolean = sec >= start && sec < end
}
