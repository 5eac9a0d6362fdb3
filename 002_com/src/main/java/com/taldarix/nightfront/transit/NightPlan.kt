package com.taldarix.nightfront.transit

import java.time.LocalDate
import kotlin.ranges.LongRange

/**
 * The plan for one night session.
 */
class NightPlan(
    /** The night this plan captures. */
    private val nightDate: LocalDate,
    /** The dark interval the plan was cut to, or null when none is known. */
    val darkRange: LongRange?,
    /** The ranked candidates, in the order the plan queued them. */
    val candidates: List<TransitSchedule>,
    /** Number of targets dropped as too uncertain. */
    val tooUncertain: Int = 0,
    /** Number of targets that could not be planned. */
    val failed: Int = 0,
)
