package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.forecast.labelForRating
import com.taldarix.nightfront.forecast.ratingToFiveScale

/**
 * Compares a night's median seeing with what the forecast source reported.
 *  - **7Timer** values map onto fixed arcsec bands.
 *  - **Astrospheric** values map onto the 1–5 rating scale instead.
 */
object SeeingClassifier {

    /**
     * The source that actually supplied a forecast, or null when it can't be told. For a
     * "stale-cache" result the source is inferred from the cache key.
     */
    fun resolveSource(source: String, cacheKey: String?): String? = when (source) {
        "7timer", "astrospheric" -> source
        "stale-cache" -> when {
            // A stale-cache result without a key can't be traced to a source.
            cacheKey == null -> null
            // 7Timer is checked first, so a key naming both sources resolves to 7timer.
            cacheKey.contains("7timer") -> "7timer"
            cacheKey.contains("astrospheric") -> "astrospheric"
            else -> null
        }
        else -> null
    }

    /** The arcsec seeing band for a 7Timer [forecastValue] of 1–8, or null for any other source or value. */
    fun bandFor(forecastSource: String?, forecastValue: Int?): SeeingBand? {
        // Rejecting values outside 1–8 first keeps the band lookup from missing.
        if (forecastValue == null || forecastValue !in 1..8) return null
        return when (forecastSource) {
            // The forecast value indexes the band table in reverse order.
            "7timer" -> {
                // 1 maps to band 8 and 8 to band 1; e.g. a forecast of 3 gives band 6, 1.5–2.0
                // arcsec.
                val forecastIndex = 9 - forecastValue
                BANDS[forecastIndex]?.let { (lower, upper) -> SeeingBand(lower, upper, forecastIndex) }
            }
            else -> null
        }
    }

    /**
     * An Astrospheric 1–8 [forecastValue] mapped onto the 1–5 rating scale ([ratingToFiveScale]) with its
     * label, or null when [forecastSource] isn't astrospheric or the value is outside 1–8.
     */
    fun astrosphericBand(forecastSource: String?, forecastValue: Int?): SeeingCategory? {
        if (forecastSource != "astrospheric" || forecastValue == null || forecastValue !in 1..8) return null
        val band = ratingToFiveScale(forecastValue)
        return SeeingCategory(labelForRating(band), band)
    }

    /** Judge the median seeing against a known [band] (lower inclusive, upper exclusive). */
    fun classify(band: SeeingBand, medianFwhmArcsec: Double): BandComparison = when {
        // A median exactly on the lower bound counts as inside. Band 1 can never be better and
        // band 8 never worse, since each lacks that bound.
        band.lowerArcsec != null && medianFwhmArcsec < band.lowerArcsec -> BandComparison.BETTER
        band.upperArcsec != null && medianFwhmArcsec >= band.upperArcsec -> BandComparison.WORSE
        else -> BandComparison.INSIDE
    }

    // Seeing bands in arcsec, keyed 1-8. Band i covers [lower, upper); band 1 has no lower bound and
    // band 8 no upper bound.
    private val BANDS: Map<Int, Pair<Double?, Double?>> = mapOf(
        1 to (null to 0.5),
        2 to (0.5 to 0.75),
        3 to (0.75 to 1.0),
        4 to (1.0 to 1.25),
        5 to (1.25 to 1.5),
        6 to (1.5 to 2.0),
        7 to (2.0 to 2.5),
        8 to (2.5 to null),
    )
}
