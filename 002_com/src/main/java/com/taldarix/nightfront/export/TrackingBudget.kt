package com.taldarix.nightfront.export

/**
 * Example: 2.4 arcsec drift per sub at 1.2 arcsec/px gives 2.0 px.
 */
class TrackingBudget(
    val exposureSec: Int,
    val arcsecPerMin: Double,
    /** The drift across one sub, in arcseconds. */
    val perSubArcsec: Double,
    /** The camera's arcsec-per-pixel, or null when not entered. */
    val scale: Double?
) {
    /** The per-sub drift in pixels, or null when the camera scale was not entered. */
    fun driftPixels(): Double? = scale?.let { perSubArcsec / it }
}
