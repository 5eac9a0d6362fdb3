package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/** A target's suggested imaging window, from [start] to [end]. */
class TargetWindow(
    val target: Target,
    val score: Double,
    val threshold: Double,
    val start: LocalDate?,
    val end: LocalDate?,
)
