package com.taldarix.nightfront.ninalog

/**
 * One dither the guider commanded.
 */
data class Phd2Dither(
    val raPx: Double,
    val decPx: Double,
    val raArcsec: Double?,
    val decArcsec: Double?,
    val at: Phd2Bracket,
    /** How the guider settled after this dither; null when not known. */
    val settle: Phd2Settle?,
)
