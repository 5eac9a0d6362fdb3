package com.taldarix.nightfront.astro

/**
 * Proper motion of an object together with the epoch it was measured against: right-ascension and declination
 * proper motion in mas/yr, and the reference epoch as a decimal year.
 *
 * Build one through [StellarMotion.createIfValid], which refuses a motion with a non-finite component (see
 * [StellarMotion.isValid]).
 */
data class StellarMotion(
    val pmRaMasYr: Double,
    val pmDecMasYr: Double,
    val epochYear: Double
) {

    /** True when all three components are finite. */
    val isValid: Boolean
        get() = pmRaMasYr.isFinite() && pmDecMasYr.isFinite() && epochYear.isFinite()

    override fun toString(): String = "StellarMotion(pmRaMasYr=$pmRaMasYr, pmDecMasYr=$pmDecMasYr, epochYear=$epochYear)"

    companion object Factory {
        /** `null` when any argument is missing or the resulting motion is not [isValid]. */
        fun createIfValid(pmRa: Double?, pmDec: Double?, epoch: Double?): StellarMotion? {
            // All three values must be present, so a missing epoch gives null even when both rates
            // are known.
            if (pmRa == null || pmDec == null || epoch == null) return null
            // isFinite is false for NaN and both infinities, so any such component yields null.
            return StellarMotion(pmRa, pmDec, epoch).takeIf { it.isValid }
        }
    }
}
