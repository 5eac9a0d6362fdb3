package com.taldarix.nightfront.ninalog

/**
 * Hours with the Moon up during darkness, together with the hours per altitude band.
 */
data class MoonHours(
    val moonUpDark: Double,
    val allowed: List<Double>,
    private val bandHours: List<Double>,
) {
    /** Index of the band with the most hours, skipping band 0; null if none has any. */
    val bestBand: Int?
        get() = bandHours.indices.drop(1).filter { bandHours[it] > 0.0 }
            .maxByOrNull { bandHours[it] }
}
