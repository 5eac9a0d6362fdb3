/*
 * Holds six serializable Double weights, each with a default, that a caller can override
 * individually by name.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
data class FitnessWeights(
    val completionRatio: Double = 0.40,
    val airmassScore: Double = 0.20,
    val seeingScore: Double = 0.20,
    val transparencyScore: Double = 0.10,
    val moonPenalty: Double = 0.10,
    val skyQualityScore: Double = 0.10
)
