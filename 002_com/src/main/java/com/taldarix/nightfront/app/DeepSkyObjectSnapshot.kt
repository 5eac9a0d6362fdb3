/*
 * Serializable record of a catalog object's degree coordinates, type, and optional brightness and
 * size.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoded input omit the optional fields.
 */
@Serializable
data class DeepSkyObjectSnapshot(
    val catalog: String,
    val id: Int,
    val name: String,
    val raDeg: Double,
    val decDeg: Double,
    val type: String,
    val magnitude: Double? = null,
    val sizeArcmin: Double? = null,
    val simbadMainId: String? = null,
    val vMag: Double? = null,
    val bMag: Double? = null,
)
