/*
 * Three serializable levels; from LOW to HIGH, qualityBoost rises from 0.1 to 0.3 and
 * decoderWeight from 0.5 to 4.0.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
enum class PreferenceAggressiveness {
    LOW, MEDIUM, HIGH;

    val qualityBoost: Double get() = when (this) {
        LOW -> 0.1
        MEDIUM -> 0.2
        HIGH -> 0.3
    }

    val decoderWeight: Double get() = when (this) {
        LOW -> 0.5
        MEDIUM -> 1.5
        HIGH -> 4.0
    }
}
