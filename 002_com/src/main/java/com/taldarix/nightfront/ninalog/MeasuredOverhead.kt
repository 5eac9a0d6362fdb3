package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * One measured overhead event. `durationSec` is its length in seconds.
 *
 * `start` is the event start as a local date-time; [date] is the day
 * derived from it.
 */
class MeasuredOverhead(
    val kind: OverheadAction,
    /** Event start as a local date-time. */
    val start: LocalDateTime,
    val durationSec: Double,
    /** NINA process id. */
    val processId: String,
    val ninaVersion: String?,
    /** Log file name. */
    val logFile: String?,
    val slew: SlewSample?,
) {
    /** The observing night the start falls in. */
    val date: LocalDate get() = NightDate.observingNight(start)

    /**
     * durationSec uses compareTo, so NaN equals NaN and 0.0 differs from -0.0, matching
     * Double.hashCode below. date is derived from start, so it is left out.
     */
    override fun equals(other: Any?): Boolean =
        other is MeasuredOverhead &&
            kind == other.kind &&
            start == other.start &&
            durationSec.compareTo(other.durationSec) == 0 &&
            processId == other.processId &&
            ninaVersion == other.ninaVersion &&
            logFile == other.logFile &&
            slew == other.slew

    /**
     * Null fields hash to 0, which agrees with equals treating two nulls as equal.
     */
    override fun hashCode(): Int {
        var r = kind.hashCode()
        r = 31 * r + start.hashCode()
        r = 31 * r + durationSec.hashCode()
        r = 31 * r + processId.hashCode()
        r = 31 * r + (ninaVersion?.hashCode() ?: 0)
        r = 31 * r + (logFile?.hashCode() ?: 0)
        r = 31 * r + (slew?.hashCode() ?: 0)
        return r
    }
    override fun toString(): String =
        "MeasuredOverhead(kind=$kind, start=$start, durationSec=$durationSec, processId=$processId, ninaVersion=$ninaVersion, logFile=$logFile, slew=$slew)"
}
