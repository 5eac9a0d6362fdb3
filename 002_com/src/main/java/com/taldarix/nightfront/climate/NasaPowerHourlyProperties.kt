/*
 * Holds a nested string-keyed map of Double values, or null when the field is absent.
 */
package com.taldarix.nightfront.climate

import kotlinx.serialization.Serializable

@Serializable
data class NasaPowerHourlyProperties(
    val parameter: Map<String, Map<String, Double>>? = null,
)
