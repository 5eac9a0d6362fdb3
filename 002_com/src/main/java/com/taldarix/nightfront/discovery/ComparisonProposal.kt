package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.SkyPosition

/**
 * Result of [ComparisonSearch.findBestProposal]; kind is "keep", "rotate",
 * "offset" or "none".
 */
data class ComparisonProposal(
    val kind: String,
    val positionAngleDeg: Double?,
    val center: SkyPosition?,
    val inField: Int,
    val atHostRotation: Int,
)
