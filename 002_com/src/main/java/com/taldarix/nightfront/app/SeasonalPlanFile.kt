package com.taldarix.nightfront.app

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a seasonal plan: its settings, targets, allocations and per-night stats.
 * [plannedWeight], [completionWeight], [horizon] and [siteId] are optional and default to null.
 */
@Serializable
data class SeasonalPlanFile(
    val savedAtEpochSec: Long,
    val startDate: String,
    val nights: Int,
    val horizonMonths: Int,
    val expectedUtilizationFraction: Double,
    val effort: String,
    val plannedWeight: Double? = null,
    val completionWeight: Double? = null,
    val minAltitudeDeg: Double,
    val minMoonSeparationDeg: Double,
    val horizon: HorizonProfile? = null,
    val twilightType: TwilightType,
    val location: Location,
    val climateProfile: SiteClimateProfile,
    val targets: List<TargetSnapshot>,
    val allocations: List<SeasonalAllocationSnapshot>,
    val bestScore: Double?,
    val stats: List<ChartPointSnapshot>,
    val siteId: String? = null,
)
