/*
 * Serializable geographic point: latitude, longitude, elevation defaulting to 0 m, optional
 * timezone id.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable data class Location(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double = 0.0,
    val timezoneId: String? = null
)
