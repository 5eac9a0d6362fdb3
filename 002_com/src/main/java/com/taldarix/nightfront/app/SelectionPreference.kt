/*
 * Serializable utilization and quality values, each with optional min and max bounds that default
 * to null.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class SelectionPreference(
    val utilization: Double,
    val quality: Double,
    val utilizationMin: Double? = null,
    val utilizationMax: Double? = null,
    val qualityMin: Double? = null,
    val qualityMax: Double? = null,
)
