/*
 * Describes one indexed night window with UTC start and end strings and its dark hours.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails unless all four keys are present.
 */
@Serializable
data class NightWindowSummary(
    val nightIndex: Int,
    val startUtc: String,
    val endUtc: String,
    val darkHours: Double,
)
