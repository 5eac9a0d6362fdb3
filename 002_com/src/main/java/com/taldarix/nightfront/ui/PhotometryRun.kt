package com.taldarix.nightfront.ui

import com.taldarix.nightfront.transit.NightPlan

/**
 * The inputs of one photometry stage call.
 */
class PhotometryRun(
    val settings: TransitRequest,
    val transit: NightPlan?,
    val frames: List<FetchReport>,
    val folder: String?,
    val notes: List<Any>
)
