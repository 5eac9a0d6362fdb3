package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental API; fields with defaults may be
 * missing from input and then take these values.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MoonProfileConfig(
    val name: String,
    val separationDeg: Double,
    val widthDays: Double,
    val relaxScale: Int = 0,
    val minAltDeg: Double = -15.0,
    val maxAltDeg: Double = 5.0,
    val defaultFilters: List<String> = emptyList(),
    // Never written when empty, even if the format encodes defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val tables: List<MoonTableConfig> = emptyList(),
    // Never written when null, even if the format encodes defaults.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val efficiencyThresholdPct: Double? = null,
)
