package com.taldarix.nightfront.processing

/** Matches frames against stacked light sets, which are keyed by DATE-OBS epoch milliseconds. */
object FrameMatcher {
    /** Whether [frame]'s DATE-OBS is among [stackedFrames]; a frame without DATE-OBS matches none. */
    fun matches(frame: FrameHeader, stackedFrames: Set<Long>): Boolean =
        frame.dateObs?.let { it.toEpochMilli() in stackedFrames } == true
}
