/*
 * Serializable monthly clear fractions with source, fetch time in epoch seconds, and user
 * overrides defaulting to twelve nulls.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class SiteClimateProfileConfig(
    val monthlyClearFraction: List<Double>,
    val source: String = "NASA POWER",
    val fetchedAtEpochSec: Long,
    val userOverrides: List<Double?> = List(12) { null },
)
