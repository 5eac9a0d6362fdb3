package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target

/**
 * Per-target window utilization and conditions observed during the horizon.
 */
public data class TargetPlanSummary(
   val target: Target,
   val windowUtilization: Double,
   val complete: Boolean,
   val scheduledSeconds: Int,
   val windowSeconds: Long,
   val meanAirmass: Double?,
   val meanPreferenceSatisfaction: Double
)
