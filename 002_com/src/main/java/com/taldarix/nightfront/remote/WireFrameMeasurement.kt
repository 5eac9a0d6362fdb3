/*
 * Moves frame metrics between the processing model and a serializable record; the ten nullable
 * metrics travel in one fixed positional order in both directions, and the path goes back in only
 * when converting back.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameMeasurement
import kotlinx.serialization.Serializable

/** Serializable form of [FrameMeasurement] without its path; [toFrameMeasurement] takes the path back in. */
@Serializable
data class WireFrameMeasurement(
    val starCount: Int?,
    val fwhm: Double?,
    val eccentricity: Double?,
    val psfSignalWeight: Double?,
    val snr: Double?,
    val median: Double?,
    val mad: Double?,
    val noise: Double?,
    val mStar: Double?,
    val psfSnr: Double?,
) {
    /**
     * Arguments are positional, so the order here must match the FrameMeasurement constructor;
     * null metrics pass through unchanged.
     */
    fun toFrameMeasurement(path: String) =
        FrameMeasurement(path, starCount, fwhm, eccentricity, psfSignalWeight, snr, median, mad, noise, mStar, psfSnr)

    companion object {
        // Copies the same ten metrics by position, so a round trip keeps each metric value.
        fun fromFrameMeasurement(measurement: FrameMeasurement) = WireFrameMeasurement(
            measurement.starCount,
            measurement.fwhm,
            measurement.eccentricity,
            measurement.psfSignalWeight,
            measurement.snr,
            measurement.median,
            measurement.mad,
            measurement.noise,
            measurement.mStar,
            measurement.psfSnr,
        )
    }
}
