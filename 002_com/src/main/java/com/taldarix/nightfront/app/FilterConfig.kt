/*
 * Holds one filter's serializable capture settings and its planned and accepted frame and second
 * counts; only type and exposureSeconds need values, and every other field has a default.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault, used on perCycle, is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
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
    // Written only when set, even if the format encodes defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val perCycle: Int? = null,
)
