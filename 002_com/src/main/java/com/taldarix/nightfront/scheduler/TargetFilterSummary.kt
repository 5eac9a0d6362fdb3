package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target

/**
 * Per-(target, filter-plan) summary of the scheduled subframes, with
 * expected-vs-scheduled counts and average observing conditions.
 */
data class TargetFilterSummary(
    val target: Target,
    val filterPlan: FilterPlan,
    val rawScheduledSubframes: Int,
    val expectedSubframes: Int,
    val desiredSubframes: Int,
    val scheduledSeconds: Int,
    val avgAirmass: Double?,
    val avgSeeingForecast: Double?,
    val avgTransparencyForecast: Double?,
    val avgAltitudeDeg: Double?,
    val avgPreferenceSatisfaction: Double?,
)
