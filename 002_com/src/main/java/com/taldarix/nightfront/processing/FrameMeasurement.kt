package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

// Per-frame measurement results; only the path is required, every metric is optional.
@Serializable
data class FrameMeasurement(
    val path: String,
    val starCount: Int? = null,
    val fwhm: Double? = null,
    val eccentricity: Double? = null,
    val psfSignalWeight: Double? = null,
    val snr: Double? = null,
    val median: Double? = null,
    val mad: Double? = null,
    val noise: Double? = null,
    val mStar: Double? = null,
    val psfSnr: Double? = null,
    val measuredBy: String? = null,
    val trails: Int? = null,
    val rowBanding: Double? = null,
    val columnBanding: Double? = null,
    val cloudExtinction: Double? = null,
    val fwhmTilt: Double? = null,
    val elongationCoherence: Double? = null
) {
    companion object {
        // Public static field, not read or written within this class.
        @JvmField var stableMarker: Int = 0
    }
}
