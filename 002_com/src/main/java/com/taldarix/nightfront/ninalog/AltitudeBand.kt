package com.taldarix.nightfront.ninalog

/**
 * One altitude band, [loDeg] to [hiDeg], with its quality numbers.
 * Efficiency, acceptance and FWHM may be null; [judged] marks whether the band
 * is judged.
 */
data class AltitudeBand(
    val loDeg: Int,
    val hiDeg: Int,
    val subs: Int,
    val efficiency: Double?,
    val acceptance: Double?,
    val fwhm: Double?,
    val fwhmSubs: Int,
    val judged: Boolean,
)
