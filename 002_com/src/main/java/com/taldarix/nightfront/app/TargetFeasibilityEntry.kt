/*
 * Holds one target's serializable scheduling feasibility result, pairing a yes/no verdict and its
 * reason with timing figures.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * The timing fields mix units: the two feasible spans are in seconds, but the minimum is in
 * minutes. blockedFilters falls back to an empty list when decoded input omits it.
 */
@Serializable
data class TargetFeasibilityEntry(
    val name: String,
    val schedulable: Boolean,
    val reason: String,
    val feasibleSeconds: Long,
    val bestUninterruptedSeconds: Long,
    val minimumImagingMinutes: Int,
    val meetsMinimumImagingTime: Boolean,
    val contested: Boolean,
    val blockedFilters: List<String> = emptyList(),
)
