package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Settings for a set of dark frames. Every field is optional; `exposures` defaults to an
 * empty list and the rest to null.
 */
@Serializable
data class TransitsDarkSet(
    val gain: Int? = null,
    val offset: Int? = null,
    val readoutMode: Int? = null,
    val temperatureC: Int? = null,
    val exposures: List<Int> = emptyList(),
    val readoutModeName: String? = null,
    val toType: List<String>? = null,
    val incomplete: String? = null,
    val binning: Int? = null,
)
