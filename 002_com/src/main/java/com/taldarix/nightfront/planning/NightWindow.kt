package com.taldarix.nightfront.planning

import java.time.LocalDate
import kotlin.ranges.LongRange

/** One planning night: its local date and its dark range. */
class NightWindow(
    val date: LocalDate,
    darkRange: LongRange?
) {
    /** Null when the night has no dark range. */
    val darkRange: LongRange? = darkRange
}
