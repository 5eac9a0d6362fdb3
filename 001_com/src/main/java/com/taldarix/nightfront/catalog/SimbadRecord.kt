package com.taldarix.nightfront.catalog

import kotlinx.serialization.Serializable

/** A cached SIMBAD result for one object. */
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
