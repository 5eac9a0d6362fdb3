/*
 * Serializable named exposure variant that holds a list of filter configurations.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class ExposureVariantConfig(
    val name: String,
    val filters: List<VariantFilterConfig>,
)
