package com.taldarix.nightfront.ui

import java.time.LocalDate

/**
 * A single night's timeline: its dark window plus the segments within it.
 */
class Night(
    /** 0-based index of this night. */
    val index: Int,
    val date: LocalDate,
    val darkStartOffsetSec: Long,
    val darkEndOffsetSec: Long,
    /** The segments of the dark window. */
    val segments: List<Segment>
)
