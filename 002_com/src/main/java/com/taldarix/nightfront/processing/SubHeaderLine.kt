/*
 * Holds one observation header record as a kotlinx-serializable value, whose timing, filter,
 * exposure, binning, pointing, site and sky fields may each be absent.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Only dateObsMillis must be present when decoding; any other missing key takes its default, so
 * type becomes "header", rejected becomes false and the rest become null.
 */
@Serializable
data class SubHeaderLine(
    val type: String = "header",
    val dateObsMillis: Long,
    val projectId: String? = null,
    val targetId: String? = null,
    val mosaicId: String? = null,
    val objectName: String? = null,
    val dateAvgMillis: Long? = null,
    val filter: String? = null,
    val exposureSec: Double? = null,
    val binX: Int? = null,
    val binY: Int? = null,
    val gain: Int? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val siteLatDeg: Double? = null,
    val siteLongDeg: Double? = null,
    val centAltDeg: Double? = null,
    val airmass: Double? = null,
    val mpsas: Double? = null,
    val skyBrightness: Double? = null,
    val pedestal: Double? = null,
    val rejected: Boolean = false
)
