package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target

/**
 * Per-target summary of a schedule: window utilization, completion, mean air mass,
 * and mean preference satisfaction.
 */
data class TargetPlanSummary(
    val target: Target,
    val windowUtilization: Double,
    val complete: Boolean,
    val scheduledSeconds: Int,
    val windowSeconds: Long,
    val meanAirmass: Double?,
    val meanPreferenceSatisfaction: Double,
)
