package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target

/**
 * Per-filter scheduling outcome and average conditions for one target over the
 * planning horizon.
 */
public data class TargetFilterSummary(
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
   val avgPreferenceSatisfaction: Double?
)
