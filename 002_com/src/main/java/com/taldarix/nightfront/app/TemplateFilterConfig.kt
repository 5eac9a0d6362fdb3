/*
 * Serializable per-filter capture settings for a template, keyed by filter type.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.Serializable

/**
 * Type, subframes and exposure are required; gain, offset and dither frequency have defaults, and
 * the other fields default to null.
 */
@Serializable
data class TemplateFilterConfig(
    val type: FilterType,
    val subframes: Int,
    val exposureSeconds: Int,
    val gain: Int = 0,
    val offset: Int = 10,
    val moonProfileName: String? = null,
    val ditherFrequency: Int = 1,
    val planned: Int? = null,
    val plannedSeconds: Int? = null,
    val readoutMode: Int? = null,
)
