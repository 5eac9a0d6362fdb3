package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.model.Schedule

/** A plan's utilization and quality together with its schedule. */
internal data class PlanPoint(
    val utilization: Double,
    val quality: Double,
    val kind: PlanKind,
    val label: String?,
    val schedule: Schedule,
    val strategyId: String? = null,
)
