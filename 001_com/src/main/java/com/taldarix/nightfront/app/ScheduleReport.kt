package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * The serialisable schedule report document.
 */
@Serializable
data class ScheduleReport(
    /** UTC timestamp this report was generated. */
    val generatedAtUtc: String,
    /** The configuration name this report was generated against. */
    val configName: String,
    val nightsSolved: Int,
    val nights: List<NightWindowSummary>,
    val samples: List<ParetoSample>,
    /**
     * Front points of the report; empty by default, and documents that
     * omit the field decode to the default.
     */
    val front: List<FrontPoint> = emptyList(),
)
