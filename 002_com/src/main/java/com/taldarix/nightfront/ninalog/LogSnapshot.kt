package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.forecast.ForecastHistory
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The outcome of one NINA log analysis run.
 */
class LogSnapshot(
    val site: OverheadRecommendation,
    val plans: List<NightScorecard>,
    val settings: NightFrontDiagnosticsReport,
    val label: String,
    private val sessionId: Int,
    val lineCount: Int,
    val warnings: List<String>,
    val sourceName: String,
    val generatedAt: LocalDateTime,
    val hints: NightZoneResolver,
    val guidance: Phd2Log?,
    val retention: Phd2GuideReport?,
    val sequenceState: SafetyWindows,
    /** The timelines this analysis computed, keyed by the day they plan. */
    val forecastsByDate: Map<LocalDate, NightTimeline>,
    /** The stored forecast history and its load status, if any. */
    val forecastHistory: ForecastHistory.HistoryLoad?,
    /** The header of the matched session, if any. */
    val rawHeader: String?,
)
