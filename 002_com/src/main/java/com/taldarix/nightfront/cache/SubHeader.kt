package com.taldarix.nightfront.cache

/**
 * A row of the sub header table. The full line is kept as [lineJson].
 */
data class SubHeader(
    val scope: String,
    val dateObsMs: Long,
    val projectId: String?,
    val targetId: String?,
    val mosaicId: String?,
    val objectName: String?,
    val dateAvgMs: Long?,
    val filter: String?,
    val exposureSec: Double?,
    val binX: Long?,
    val binY: Long?,
    val gain: Long?,
    val raDeg: Double?,
    val decDeg: Double?,
    val siteLatDeg: Double?,
    val siteLongDeg: Double?,
    val centAltDeg: Double?,
    val airmass: Double?,
    val mpsas: Double?,
    val skyBrightness: Double?,
    val pedestal: Double?,
    val rejected: Long,
    val lineJson: String,
    val ord: Long,
) {
    // Text form uses the table's own column names.
    override fun toString(): String =
        "Sub_header(scope=$scope, date_obs_ms=$dateObsMs, project_id=$projectId, target_id=$targetId" +
            ", mosaic_id=$mosaicId, object_name=$objectName, date_avg_ms=$dateAvgMs, filter=$filter" +
            ", exposure_sec=$exposureSec, bin_x=$binX, bin_y=$binY, gain=$gain, ra_deg=$raDeg" +
            ", dec_deg=$decDeg, site_lat_deg=$siteLatDeg, site_long_deg=$siteLongDeg" +
            ", cent_alt_deg=$centAltDeg, airmass=$airmass, mpsas=$mpsas, sky_brightness=$skyBrightness" +
            ", pedestal=$pedestal, rejected=$rejected, line_json=$lineJson, ord=$ord)"
}
