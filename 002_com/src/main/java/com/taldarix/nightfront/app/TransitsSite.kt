/*
 * Serializable site position with elevation in metres; timezone, id and source are optional and
 * default to null.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class TransitsSite(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double,
    val timezoneId: String? = null,
    val id: String? = null,
    val source: String? = null,
)
