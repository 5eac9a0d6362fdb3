package com.taldarix.nightfront.climate

import kotlinx.serialization.Serializable

/** Monthly clear-sky climate statistics for a single site location.
 *
 * 12-element lists indexed 0 = January … 11 = December.
 */
@Serializable
data class SiteClimateProfile(
    val latitude: Double,
    val longitude: Double,
    /** Fraction of clear-sky conditions, 0.0–1.0,
     *  position 0 = January … 11 = December. */
    val monthlyClearFraction: List<Double>,
    val source: String = "NASA POWER",
    val fetchedAtEpochSec: Long,
    /** Per-month manual override.  null = use the base value above. */
    val userOverrides: List<Double?> = List(12) { null },
) {
    /** Effective clear fraction for a 0-based month (0 = Jan … 11 = Dec),
     *  applying any user override first. */
    fun clearFractionForMonth(i: Int): Double {
        // getOrNull returns null for an index outside the list, including lists shorter than 12,
        // so a bad month falls through instead of throwing.
        val override = userOverrides.getOrNull(i)
        // An override wins even when a base value exists; with neither present the month falls
        // back to 0.5.
        val base = override ?: monthlyClearFraction.getOrNull(i) ?: 0.5
        // Clamps out-of-range stored values, e.g. an override of 1.3 becomes 1.0.
        return base.coerceIn(0.0, 1.0)
    }
}
