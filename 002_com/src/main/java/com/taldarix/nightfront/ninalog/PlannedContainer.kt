package com.taldarix.nightfront.ninalog

import java.time.LocalTime

/**
 * A planned container: an optional target, the time of day it ends, and the frames
 * ([frames]) planned within it.
 */
data class PlannedContainer(
    val target: String?,
    val end: LocalTime?,
    val frames: List<PlannedFrames>,
)
