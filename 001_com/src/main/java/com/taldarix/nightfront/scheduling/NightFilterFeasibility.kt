package com.taldarix.nightfront.scheduling

/** Per-night feasibility summary. */
data class NightFilterFeasibility(
    val nightIdx: Int,
    val feasibleBins: Int,
    val reason: DemandKind,
    val peakAltitudeDeg: Double,
    val bestSeparationDeg: Double,
    val requiredSeparationDeg: Double,
)
