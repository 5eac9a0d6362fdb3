package com.taldarix.nightfront.ui

import com.taldarix.nightfront.transit.NightPlan

/**
 * The inputs of one photometry stage call.
 */
class PhotometryRun(
    val request: TransitRequest,
    val transit: NightPlan?,
    val sources: List<FetchReport>,
    val problem: String?,
    val notes: List<Any>
)
