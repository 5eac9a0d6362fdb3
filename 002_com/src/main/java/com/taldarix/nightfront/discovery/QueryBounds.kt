/*
 * Serializable query limits; every field has a default, so decoding tolerates missing keys.
 */
package com.taldarix.nightfront.discovery

import kotlinx.serialization.Serializable

@Serializable
data class QueryBounds(
    private val hMax: Double? = null,
    private val qMaxAu: Double? = null,
    private val excludeFragments: Boolean = false,
)
