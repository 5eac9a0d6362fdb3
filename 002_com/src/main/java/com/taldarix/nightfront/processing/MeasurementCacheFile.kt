/*
 * Serializable cache that maps string keys to FrameMeasurement entries and records a schema
 * version and a measurer.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementCacheFile(
    val schemaVersion: Int = 1,
    val measurer: String = "",
    val entries: Map<String, FrameMeasurement> = emptyMap()
)
