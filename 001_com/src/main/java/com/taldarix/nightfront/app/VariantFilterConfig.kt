/*
 * Pairs a filter type with an integer exposure value, serializable with kotlinx.serialization.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import kotlinx.serialization.Serializable

@Serializable
internal data class VariantFilterConfig(
    val type: FilterType,
    val exposureSeconds: Int,
)
