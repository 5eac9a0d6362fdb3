package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.MoonAvoidanceProfile

/**
 * The Moon section's data: the profile in use, its filters, the Moon and
 * target altitudes, the contour lists, the curves and the places.
 */
data class MoonSection(
    val kind: ProfileKind,
    val name: String?,
    val profile: MoonAvoidanceProfile?,
    val minMoonSepDeg: Double,
    val filters: List<MoonFilterView>,
    val moonAltDeg: Double,
    val targetAltDeg: Double,
    val envelope: List<ContourPoint>?,
    val suggestion: ConsistencyResult,
    val disagree: List<Pair<String, MoonCurve>>,
    val curveUnder: List<ContourPoint>,
    val curve: MoonCurve?,
    val places: List<MoonPlace>,
    val split: MoonSplit?,
    val thresholdPct: Int,
)
