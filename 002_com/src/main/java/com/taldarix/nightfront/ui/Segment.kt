package com.taldarix.nightfront.ui

/**
 * Nothing checks that startSec is before endSec. When it is not, containsTime is false for every
 * time.
 */
class Segment(val startSec: Long, val endSec: Long, val state: GapKind, val spanFraction: Float, val partial: Boolean, val targetIndex: Int?) {
    /** True if the second falls inside [startSec, endSec). */
    fun containsTime(atSecond: Double): Boolean = atSecond >= startSec && atSecond < endSec
}
