/*
 * Exposure settings with optional image type, gain, offset and binning.
 */
package com.taldarix.nightfront.ninalog

data class NinaExposure(
    val exposureSec: Double,
    val imageType: String?,
    val gain: Int?,
    val offset: Int?,
    val binning: String?
) {
    /**
     * Case-insensitive, and a null imageType yields false.
     */
    val isLight: Boolean get() = imageType.equals("LIGHT", ignoreCase = true)
    val isFlat: Boolean get() = imageType.equals("FLAT", ignoreCase = true)
}
