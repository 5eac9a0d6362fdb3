package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Cross-night Pareto report. Carries the envelope (generated at, config name,
 * number of nights solved) plus the per-night summaries, the flat list of
 * samples and the front.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ScheduleReport(
    val generatedAtUtc: String,
    val configName: String,
    val nightsSolved: Int,
    val nights: List<NightWindowSummary>,
    val samples: List<ParetoSample>,
    /** Cross-night Pareto front; empty when absent. */
    val front: List<FrontPoint> = emptyList(),
    /** Which forecaster produced this report. Null = unset, and then left out
     * of the output. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val forecastSource: String? = null,
)
