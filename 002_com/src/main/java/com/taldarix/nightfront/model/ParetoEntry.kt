package com.taldarix.nightfront.model

/**
 * One entry of a Pareto front: a [schedule] together with its
 * [utilization] and [quality] scores and its crowding distance.
 */
data class ParetoEntry(
    val utilization: Double,
    val quality: Double,
    val schedule: Schedule,
    val crowdingDistance: Double,
)
