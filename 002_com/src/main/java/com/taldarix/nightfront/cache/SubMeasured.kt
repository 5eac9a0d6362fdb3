package com.taldarix.nightfront.cache

/**
 * A row of the sub measured table, keyed like the header row. All quality metrics are nullable.
 * The full line is kept as [lineJson].
 */
data class SubMeasured(
    val scope: String,
    val dateObsMs: Long,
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
    val starCount: Long?,
    val snr: Double?,
    val psfSnr: Double?,
    val fwhm: Double?,
    val eccentricity: Double?,
    val lineJson: String,
    val ord: Long,
) {
    // Text form uses the table's own column names.
    override fun toString(): String =
        "Sub_measured(scope=$scope, date_obs_ms=$dateObsMs, project_id=$projectId, target_id=$targetId" +
            ", mosaic_id=$mosaicId, object_name=$objectName, measurer=$measurer, source=$source" +
            ", measured_by=$measuredBy, pi_version=$piVersion, noise=$noise, median=$median, mad=$mad" +
            ", star_count=$starCount, snr=$snr, psf_snr=$psfSnr, fwhm=$fwhm, eccentricity=$eccentricity" +
            ", line_json=$lineJson, ord=$ord)"
}
