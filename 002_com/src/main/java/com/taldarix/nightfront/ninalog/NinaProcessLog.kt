package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** The parsed model of one N.I.N.A. process log. Immutable; everything derived on demand. */
data class NinaProcessLog(
    /** Identifier of the log. */
    val id: String,
    /** NINA version; null if unknown. */
    val version: String?,
    /** Launch time; null when absent. */
    val launch: LocalDateTime?,
    /** Source filenames. */
    val files: List<String>,
    /** Imaging spans. */
    val spans: List<NinaSpan>,
    val triggers: List<NinaTriggerEvent>,
    /** All master events in one list; `filterIsInstance` a subset. */
    val points: List<MasterKind>,
    /** Calibration modes seen; see [hasTags]. */
    val tags: Set<CalibrationMode>,
    /** Distinct UTC offsets seen, in minutes. */
    val utcOffsetsMinutes: Set<Int>,
    val stats: NinaParseStats,
    /** Backward jumps of the log's clock stamps. */
    val clockSetbacks: List<NinaClockSetback>,
    /** Clock-stamp shifts. */
    val clockChanges: List<NinaClockChange>,
) {
    /** The names the analysis gives [id], [version], [tags] and [points]. */
    val name: String get() = id
    val processName: String get() = id
    val ninaVersion: String? get() = version
    val flags: Set<CalibrationMode> get() = tags
    val events: List<MasterKind> get() = points

    /** The observing nights the log's spans fall in. */
    val nightDates: Set<LocalDate> get() = spans.mapTo(sortedSetOf()) { NightDate.observingNight(it.start) }

    /** True when any calibration tag was seen. */
    val hasTags: Boolean get() = tags.isNotEmpty()

    /** Spans that are completed items. */
    fun completedSpans(): List<NinaSpan> = spans.filter(NinaSpan::isCompletedItem)

    /** Launch followed by the time of every Safety Monitor connection. */
    val launchAndConnectionTimes: List<LocalDateTime>
        get() = listOfNotNull(launch) + safetyMonitorConnections().map(NinaDeviceConnected::at)

    /** Device connections whose description starts with "Safety Monitor", ignoring case, in [points] order. */
    fun safetyMonitorConnections(): List<NinaDeviceConnected> =
        points.filterIsInstance<NinaDeviceConnected>().filter { it.description.startsWith("Safety Monitor", ignoreCase = true) }
}
