package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The plan for one night, as read from [source].
 */
data class NightPlan(
    val night: LocalDate,
    val source: String,
    val kind: PlanSource,
    val writtenAt: LocalDateTime?,
    val frames: List<PlannedFrames>,
    val containers: List<PlannedContainer>? = null,
    val site: PlanSiteStamp? = null,
)
