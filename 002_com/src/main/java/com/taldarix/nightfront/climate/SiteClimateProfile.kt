package com.taldarix.nightfront.climate

import kotlinx.serialization.Serializable

@Serializable
data class SiteClimateProfile(
    val latitude: Double,
    val longitude: Double,
    /** Historical-average monthly clear fractions, indexed by month. */
    val monthlyClearFraction: List<Double>,
    val source: String = "NASA POWER",
    val fetchedAtEpochSec: Long,
    /** Per-month manual override of a clear fraction; null = use fetched value. */
    val userOverrides: List<Double?> = List(12) { null },
) {
    /** The effective clear fraction for month [index], honoring user overrides, clamped to 0..1. */
    fun getClearFractionForMonth(index: Int): Double {
        val override = userOverrides.getOrNull(index)
        // Falls back from override to fetched value to 0.5, so an index beyond either list never
        // throws.
        return (override ?: monthlyClearFraction.getOrNull(index) ?: 0.5).coerceIn(0.0, 1.0)
    }
}
