/*
 * Holds one filter's serializable imaging plan; the @Transient vars are left out when encoding and
 * return to their defaults on decode, while getters derive exposure count, acceptance ratio and
 * total seconds.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class FilterPlan(
    val filter: FilterType,
    val desiredIntegrationSeconds: Int,
    val exposureSeconds: Int,
    val gain: Int,
    val offset: Int,
    val ditherFrequency: Int = 1,
    val plannedSubframes: Int = 0,
    val acceptedSubframes: Int = 0,
    val readoutMode: Int? = null
) {
    @Transient
    var progress: Int = 0

    @Transient
    var totalSecondsOverride: Int = 0

    /** The moon avoidance this plan's filter keeps to; null when none is named. */
    @Transient
    var moonAvoidance: MoonAvoidanceProfile? = null

    /**
     * Integer division drops any remainder, so 1000 / 300 gives 3, and an exposureSeconds of 0
     * throws ArithmeticException.
     */
    val exposureCount: Int
        get() = desiredIntegrationSeconds / exposureSeconds

    val acceptanceRatio: Double
        get() = if (plannedSubframes > 0) {
            val ratio = acceptedSubframes.toDouble() / plannedSubframes
            // Clamped to the range 0 to 1, so 12 accepted of 10 planned gives 1.0.
            ratio.coerceIn(0.0, 1.0)
        } else {
            0.0
        }

    val totalSeconds: Long
        get() = if (totalSecondsOverride > 0) {
            totalSecondsOverride.toLong()
        } else {
            plannedSubframes.toLong() * exposureSeconds
        }
}
