/*
 * Groups one night's index, date, dark-window second offsets and its gap segments.
 */
package com.taldarix.nightfront.mosaic

import java.time.LocalDate

class NightSummary(
    val nightIdx: Int,
    val date: LocalDate,
    val darkStartOffsetSec: Long,
    val darkEndOffsetSec: Long,
    val segments: List<Segment>,
)
