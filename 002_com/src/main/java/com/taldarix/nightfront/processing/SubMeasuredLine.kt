/*
 * Holds one measured record of image statistics and context, keyed by an observation time in
 * milliseconds; every other field is optional.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, a field with a default may be missing from the input, so
 * `dateObsMillis` is the only field that must be present for decoding to succeed.
 */
@Serializable
data class SubMeasuredLine(
    val type: String = "measured",
    val dateObsMillis: Long,
    val projectId: String? = null,
    val targetId: String? = null,
    val mosaicId: String? = null,
    val objectName: String? = null,
    val measurer: String? = null,
    val source: String? = null,
    val noise: Double? = null,
    val median: Double? = null,
    val mad: Double? = null,
    val starCount: Int? = null,
    val snr: Double? = null,
    val psfSnr: Double? = null,
    val fwhm: Double? = null,
    val eccentricity: Double? = null,
    val measuredBy: String? = null,
    val piVersion: String? = null,
)
