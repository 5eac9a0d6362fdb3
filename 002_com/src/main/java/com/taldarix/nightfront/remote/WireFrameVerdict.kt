/*
 * Serializable record of one frame's verdict: index, group, outcome and criterion breaches, plus
 * nullable filter, reason, measurement and exposure seconds.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireFrameVerdict(
    val frameIndex: Int,
    val group: String,
    val filter: String?,
    val outcome: String,
    val leftAt: String?,
    val reason: String?,
    val breaches: List<WireCriterionBreach>,
    val measurement: WireFrameMeasurement?,
    val exposureSec: Double?,
)
