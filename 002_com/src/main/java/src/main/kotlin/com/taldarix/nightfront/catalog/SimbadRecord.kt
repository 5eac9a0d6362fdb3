/*
 * Serializable SIMBAD entry: position in degrees, object type, and optional magnitudes and size.
 */
package com.taldarix.nightfront.catalog

import kotlinx.serialization.Serializable

@Serializable
data class SimbadRecord(
    val mainId: String,
    val raDeg: Double,
    val decDeg: Double,
    val otype: String,
    val vMag: Double?,
    val bMag: Double?,
    val sizeArcmin: Double?,
)
