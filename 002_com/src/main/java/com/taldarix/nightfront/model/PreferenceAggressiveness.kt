package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * How strongly a preference influences scheduling, expressed as a
 * [qualityBoost] and a [decoderWeight].
 */
@Serializable
enum class PreferenceAggressiveness(
    val qualityBoost: Double,
    val decoderWeight: Double,
) {
    /**
     * The weight grows faster than the boost: HIGH has 3x LOW's boost but 8x its weight.
     */
    LOW(qualityBoost = 0.10, decoderWeight = 0.5),
    MEDIUM(qualityBoost = 0.20, decoderWeight = 1.5),
    HIGH(qualityBoost = 0.30, decoderWeight = 4.0),
}
