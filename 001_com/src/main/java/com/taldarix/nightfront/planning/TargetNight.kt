package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/**
 * A target's visibility on one observing night. [date] may be null.
 */
class TargetNight(
    val target: Target,
    val altitudeScore: Double,
    val moonScore: Double,
    val date: LocalDate?,
)
