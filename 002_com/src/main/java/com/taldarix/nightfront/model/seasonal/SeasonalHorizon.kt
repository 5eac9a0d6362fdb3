package com.taldarix.nightfront.model.seasonal

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MotionEntry
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.model.TargetWindow
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/**
 * Inputs for seasonal planning over [nights] nights starting at [startDate].
 *
 * @property targetCategories per-target categories; absent entries mean ACTIVE
 * @property horizonProfile  site horizon, or null
 */
data class SeasonalHorizon(
    val startDate: LocalDate,
    val nights: Int,
    val location: Location,
    val twilightType: TwilightType,
    val minAltitudeDeg: Double,
    val minMoonSeparationDeg: Double,
    val targets: List<Target>,
    val climateProfile: SiteClimateProfile,
    val expectedUtilizationFraction: Double,
    val targetCategories: Map<Target, TargetCategory>,
    val horizonProfile: HorizonProfile?,
    val motions: List<MotionEntry>,
    val windows: List<TargetWindow>,
) {
    /**
     * A target missing from targetCategories counts as ACTIVE, so an empty map makes every target
     * ACTIVE. The lookup relies on Target equality, so only a key equal to the given target can
     * change its status.
     */
    fun targetStatus(target: Target): TargetCategory =
        targetCategories[target] ?: TargetCategory.ACTIVE
}
