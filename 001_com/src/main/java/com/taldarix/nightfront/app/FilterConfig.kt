/*
 * Serializable per-filter settings for exposure length, gain, offset, readout mode, dither
 * frequency, and planned versus accepted frame and second counts.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.Serializable

/**
 * Only type and exposureSeconds have no default, so decoding fails when either is missing, while
 * absent optional counts stay null.
 */
@Serializable
data class FilterConfig(
    val type: FilterType,
    val integrationHours: Double = 0.0,
    val subframes: Int = 0,
    val exposureSeconds: Int,
    val gain: Int = 0,
    val offset: Int = 0,
    val moonProfileName: String? = null,
    val ditherFrequency: Int = 1,
    val planned: Int? = null,
    val accepted: Int = 0,
    val plannedSeconds: Int? = null,
    val acceptedSeconds: Int? = null,
    val readoutMode: Int? = null,
)
