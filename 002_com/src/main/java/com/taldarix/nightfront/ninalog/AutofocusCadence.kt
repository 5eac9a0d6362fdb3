package com.taldarix.nightfront.ninalog

import kotlin.collections.emptyList

/** The mid-night autofocus cadence, by night, with its interval statistics and switch lines. */
data class AutofocusCadence(
    val runs: List<AutofocusRun>,
    val byCause: List<AutofocusCauseCount>,
    val nights: List<AutofocusNight>,
    val medianNightIntervalHours: Double?,
    val recommendedIntervalHours: Double?,
    val pooledIntervalHours: Double?,
    val shortestIntervalHours: Double?,
    val longestIntervalHours: Double?,
    val switches: List<AutofocusSwitchLine>,
) {
    /** Feeds the in-config values to the switch lines and derives the recommendations. */
    fun withRecommendation(config: AutofocusSwitches?) = copy(
        switches = if (config == null) emptyList() else NightLogAnalyzer2.buildRecommendations(
            switches = config,
            runs = runs,
            nightCount = nights.size,
            recommendedHours = recommendedIntervalHours,
        )
    )
}
