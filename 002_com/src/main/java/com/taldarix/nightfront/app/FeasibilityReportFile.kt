/*
 * Serializable feasibility report that pairs a required plan status with optional night, target,
 * reservation and site details.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class FeasibilityReportFile(
    val status: PlanStatus,
    val nightDate: String? = null,
    val nightCount: Int = 0,
    val message: String? = null,
    val targets: List<TargetFeasibilityEntry> = emptyList(),
    val reservations: List<String>? = null,
    val movingTargets: List<String>? = null,
    val siteId: String? = null,
    val siteLatitude: Double? = null,
    val siteLongitude: Double? = null,
    val siteSource: String? = null,
    val siteNotes: List<String>? = null,
)
