/*
 * Holds host-star coordinates, proper motion, photometry and comparison-star settings as a kotlinx
 * serialization model, with one method turning the motion fields into a StellarMotion.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.StellarMotion
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding succeeds when any key is absent.
 */
@Serializable
data class TransitComparisonsConfig(
    val fetchedUtc: String? = null,
    val source: String? = null,
    val variablesSource: String? = null,
    val hostRaDeg: Double? = null,
    val hostDecDeg: Double? = null,
    val hostPmRaMasYr: Double? = null,
    val hostPmDecMasYr: Double? = null,
    val hostPositionEpochYear: Double? = null,
    val hostVMag: Double? = null,
    val hostBMinusV: Double? = null,
    val stars: List<ComparisonStarConfig>? = null,
    val proposal: ComparisonProposalConfig? = null,
) {
    /**
     * Passes the nullable motion and epoch fields unchanged to createIfValid, which decides
     * whether a StellarMotion or null comes back.
     */
    fun toProperMotion(): StellarMotion? =
        StellarMotion.createIfValid(hostPmRaMasYr, hostPmDecMasYr, hostPositionEpochYear)
}
