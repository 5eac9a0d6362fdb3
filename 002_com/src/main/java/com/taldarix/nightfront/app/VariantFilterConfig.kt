/*
 * Serializable pairing of a filter type with an exposure length in whole seconds.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.Serializable

@Serializable
data class VariantFilterConfig(
    val type: FilterType,
    val exposureSeconds: Int,
)
