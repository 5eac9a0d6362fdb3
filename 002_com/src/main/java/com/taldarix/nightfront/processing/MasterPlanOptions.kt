package com.taldarix.nightfront.processing

/** Grouping options: the minimum frames per group and the count below which to warn. */
data class MasterPlanOptions(
    val minFrames: Int = 3,
    val warnBelowFrames: Int = 10,
)
