package com.taldarix.nightfront.store

/** A sub's measured metrics. */
data class SubMeasuredRow(
    override val dateObsMs: Long,
    val projectId: String?,
    val targetId: String?,
    val mosaicId: String?,
    val objectName: String?,
    val measurer: String?,
    val source: String?,
    val measuredBy: String?,
    val piVersion: String?,
    val noise: Double?,
    val median: Double?,
    val mad: Double?,
    val starCount: Int?,
    val snr: Double?,
    val psfSnr: Double?,
    val fwhm: Double?,
    val eccentricity: Double?,
    override val lineJson: String
) : SubRow
