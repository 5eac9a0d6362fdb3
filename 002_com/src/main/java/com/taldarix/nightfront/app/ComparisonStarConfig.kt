/*
 * Describes a serializable comparison star whose position counts as valid only when RA, Dec and V
 * magnitude are all present and finite and Dec lies within ±90°.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Comparison/check star with an optional catalog position, magnitude and colour index.
 */
@Serializable
data class ComparisonStarConfig(
    val designation: String? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val vMag: Double? = null,
    val bMinusV: Double? = null,
    val source: String? = null,
) {
    val isPositionValid: Boolean
        get() {
            val ra = raDeg ?: return false
            val dec = decDeg ?: return false
            val mag = vMag ?: return false
            if (!ra.isFinite() || !dec.isFinite() || !mag.isFinite()) return false
            // Both bounds are inclusive, so a Dec of exactly 90.0 passes.
            return dec in -90.0..90.0
        }
}
