package com.taldarix.nightfront.processing

/**
 * A run of frames grouped by its filter name, with its [fromIndex] and [toIndex]
 * positions in the frame stream.
 */
data class FilterBlock(
    val filter: String,
    val frames: List<FrameHeader>,
    val fromIndex: Int,
    val toIndex: Int,
)
