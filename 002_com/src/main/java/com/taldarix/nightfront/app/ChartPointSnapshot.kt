package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** One point on the progress chart, as stored in a snapshot. */
@Serializable
data class ChartPointSnapshot(
    val generation: Double,
    val best: Double,
    val worst: Double,
    val mean: Double,
    val stdDev: Double,
)
