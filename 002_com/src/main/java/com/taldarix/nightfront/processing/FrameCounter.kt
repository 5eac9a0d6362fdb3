package com.taldarix.nightfront.processing

/** Counts the frames whose observation time is not among [seenDates]. */
fun countUnseen(frames: List<FrameHeader>, seenDates: Set<Long>): Int =
    frames.count { isUnseen(it, seenDates) }

/**
 * Whether [frame]'s observation time is not among [seenDates]; a frame without
 * an observation time is never unseen.
 */
fun isUnseen(frame: FrameHeader, seenDates: Set<Long>): Boolean =
    frame.dateObs?.toEpochMilli()?.let { it !in seenDates } ?: false
