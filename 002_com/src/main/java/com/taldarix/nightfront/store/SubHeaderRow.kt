/*
 * Holds one sub's header facts as a SubRow; SubMeasuredRow is the other kind of row, and holds the
 * sub's measured metrics instead.
 */
package com.taldarix.nightfront.store

/**
 * Only dateObsMs, rejected and lineJson are non-null. dateObsMs and lineJson satisfy SubRow, and
 * every other header value may be null.
 */
data class SubHeaderRow(
    override val dateObsMs: Long,
    val projectId: String?,
    val targetId: String?,
    val mosaicId: String?,
    val objectName: String?,
    val dateAvgMs: Long?,
    val filter: String?,
    val exposureSec: Double?,
    val binX: Int?,
    val binY: Int?,
    val gain: Int?,
    val raDeg: Double?,
    val decDeg: Double?,
    val siteLatDeg: Double?,
    val siteLongDeg: Double?,
    val centAltDeg: Double?,
    val airmass: Double?,
    val mpsas: Double?,
    val skyBrightness: Double?,
    val pedestal: Double?,
    val rejected: Boolean,
    override val lineJson: String
) : SubRow
