package com.taldarix.nightfront.discovery

import java.time.LocalDate
import java.time.YearMonth

/** The viewing window found for one small body. */
class SmallBodyWindow(
    val row: SmallBodyRow,
    val peakMagnitude: Double?,
    val peakNight: LocalDate?,
    val nights: Int,
    val windowFrom: LocalDate,
    val windowTo: LocalDate,
    val bestMonth: YearMonth,
    val perihelionAu: Double,
    val visibilityOnly: Boolean,
    val unknownNights: Int,
) {
    // True when some nights could not be evaluated.
    val hasUnknownNights: Boolean
        get() = unknownNights > 0
}
