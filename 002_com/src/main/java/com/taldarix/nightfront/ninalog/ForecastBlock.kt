package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDateTime

/** One logged forecast block, cross-referenced with the measured sensor model. */
data class ForecastBlock(
    val startSec: Long,
    val endSec: Long,
    val start: LocalDateTime,
    val end: LocalDateTime,
    /** The forecast source the writer recorded. */
    val source: String,
    val staleCacheTag: String?,
    val fetchedAt: Instant?,
    val forecastCloudPct: Int?,
    val measuredCloudPct: Double?,
    val measuredSamples: Int,
    val unsafeSec: Double?,
    val forecastSeeing: Int?,
    /** Measured seeing for this block, arcsec, or null. */
    val measuredSeeingArcsec: Double?,
    val measuredSeeingSamples: Int,
) {
    /**
     * Seconds; for example, startSec 3600 and endSec 5400 give 1800. This is not positive unless
     * endSec is after startSec.
     */
    val durationSec: Long get() = endSec - startSec

    /** The forecast seeing band for this block, or null. */
    fun seeingForecast(): SeeingBand? =
        SeeingClassifier.bandFor(
            SeeingClassifier.resolveSource(source, staleCacheTag),
            forecastSeeing,
        )

    /** The seeing category for this block's forecast, or null. */
    fun seeingRange(): SeeingCategory? =
        SeeingClassifier.astrosphericBand(
            SeeingClassifier.resolveSource(source, staleCacheTag),
            forecastSeeing,
        )

    /** Measured seeing vs the forecast band; null when either is missing. */
    fun seeingComparison(): BandComparison? {
        // This returns null before classifying when there is no forecast band or no measured
        // seeing.
        val band = seeingForecast() ?: return null
        val measured = measuredSeeingArcsec ?: return null
        return SeeingClassifier.classify(band, measured)
    }

    /** Forecast minus measured, in percentage points. */
    fun cloudErrorPct(): Double? =
        if (forecastCloudPct != null && measuredCloudPct != null) {
            // A positive result means the forecast had more cloud than was measured. For example,
            // a forecast of 40 against a measured 25.5 gives 14.5.
            forecastCloudPct - measuredCloudPct.toDouble()
        } else {
            null
        }
}
