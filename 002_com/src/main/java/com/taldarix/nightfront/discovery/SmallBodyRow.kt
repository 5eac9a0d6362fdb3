/*
 * Serializable record of one small body with its orbital elements; the four Double? fields default
 * to null, so input that omits them still deserializes.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.app.OrbitalElementsConfig
import kotlinx.serialization.Serializable

/** One comet/asteroid row. Photometry fields are optional. */
@Serializable
data class SmallBodyRow(
    val designation: String,
    val fullName: String,
    val kind: String,
    val elements: OrbitalElementsConfig,
    val m1: Double? = null,
    val k1: Double? = null,
    val h: Double? = null,
    val g: Double? = null,
) {
    internal val elementsMagnitude: Double? get() = elements.epochJdTdb
}
