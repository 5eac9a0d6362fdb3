package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One overhead measured from a NINA log: its kind, when it started, how long it took and the process
 * it was measured in.
 */
data class MeasuredOverhead(
    val kind: MeasurementKind,
    val start: LocalDateTime,
    val durationSec: Double,
    val processId: String,
    val ninaVersion: String?,
    /** The log file it was measured from, when known. */
    val logFile: String?,
    /** Slew details, when known. */
    val slew: SlewSample?,
) {
    /** The night this overhead belongs to. */
    val night: LocalDate get() = DateFormats.nightOf(start)
}
