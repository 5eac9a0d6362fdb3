package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** One finished sub with its guide RMS, FWHM and eccentricity. */
data class GuidedSub(
    val sub: PlacedSubframe,
    val startLocal: LocalDateTime,
    val rms: GuideRms,
    val fwhm: Double,
    val eccentricity: Double?,
) {
    /** Reports [PlacedSubframe.rejected] for this sub. */
    fun isSubValid(): Boolean = sub.rejected
}
