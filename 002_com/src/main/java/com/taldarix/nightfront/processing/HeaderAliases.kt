/*
 * Holds, for each header field, the keyword names that field may appear under, listed in priority
 * order. A field is resolved by walking its list against a keyword map and returning the first
 * value that is not blank, or null if none is found. So the order within a list decides which
 * value wins when a header carries several aliases.
 */
package com.taldarix.nightfront.processing

/** Literal FITS keyword aliases, priority-ordered. */
object HeaderAliases {
    /**
     * If both keys have non-blank values, EXPOSURE wins; a blank EXPOSURE falls through to
     * EXPTIME.
     */
    val exposureKeys = listOf("EXPOSURE", "EXPTIME")
    val setTempKeys = listOf("SET-TEMP")
    val ccdTempKeys = listOf("CCD-TEMP")
    val readoutModeKeys = listOf("READOUTM")
    val rotatorKeys = listOf("ROTATOR", "ROTATANG")
    val objectRotKeys = listOf("OBJCTROT")
    val filterKeys = listOf("FILTER")
    val gainKeys = listOf("GAIN")
    val offsetKeys = listOf("OFFSET")
    val egainKeys = listOf("EGAIN")
    val frameExposureKeys = listOf("Instrument:FrameExposureTime", "Instrument:ExposureTime")
    val xBinningKeys = listOf("XBINNING")
    val yBinningKeys = listOf("YBINNING")
    val objectKeys = listOf("OBJECT")
    val instrumentKeys = listOf("INSTRUME")
    val dateObsKeys = listOf("DATE-OBS")
    val subNamesKeys = listOf("NFSUBS")
    val buildKeys = listOf("NFBUILD")
    val dateAvgKeys = listOf("DATE-AVG")

    val raKeys = listOf("RA")
    val decKeys = listOf("DEC")
    val siteLatKeys = listOf("SITELAT")
    val siteLongKeys = listOf("SITELONG")
    val centralAltKeys = listOf("CENTALT")
    val airmassKeys = listOf("AIRMASS")
    val mpsasKeys = listOf("MPSAS")
    val skyBrightnessKeys = listOf("SKYBRGHT")
    val pedestalKeys = listOf("PEDESTAL")
    val bayerPatternKeys = listOf("BAYERPAT")

    /** First alias with a non-blank value, or null. */
    fun firstNonBlank(keywords: Map<String, String>, keys: List<String>): String? =
        keys.firstNotNullOfOrNull { key -> keywords[key]?.takeIf { it.isNotBlank() } }
}
