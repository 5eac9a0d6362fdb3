package com.taldarix.nightfront.ninalog

/**
 * One placed subframe: its capture settings, site, pointing and measurements, accepted or
 * rejected, flattened into a single record.
 */
data class PlacedSubframe(
    val dateObsTicks: Long,
    val midEpochSec: Long,
    val filter: String,
    val targetKey: String,
    val exposureSec: Double?,
    val binX: Int?,
    val gain: Int?,
    val siteLatDeg: Double,
    val siteLongDeg: Double,
    /** Target altitude, deg. */
    val altitudeDeg: Double,
    /** Moon altitude, deg. */
    val moonAltitudeDeg: Double,
    val noise: Double?,
    val fwhm: Double?,
    val rejected: Boolean,
    val raDeg: Double,
    val decDeg: Double,
    /** Sky brightness, mag/arcsec². */
    val mpsas: Double?,
    val starCount: Int?,
    val snr: Double?,
    val eccentricity: Double?,
    /** Key grouping the subframes by measurer. */
    val measurerGroup: String,
) {
    /** True when the moon is more than 5° below the horizon. */
    val isMoonDown: Boolean get() = moonAltitudeDeg < -5.0

    /** True when a noise measurement is present. */
    val hasNoise: Boolean get() = noise != null
}
