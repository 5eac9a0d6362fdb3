package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A night's plan: the night it was built for, where it came from ([source]), what kind of plan it is,
 * when it was written, and its planned frames.
 */
data class NightPlan(
    val night: LocalDate,
    val source: String,
    val kind: PlanKind,
    val writtenAt: LocalDateTime?,
    val frames: List<PlannedFrame>,
    /** The plan's containers; null when the plan does not list them. */
    val containers: List<PlannedContainer>?,
)
