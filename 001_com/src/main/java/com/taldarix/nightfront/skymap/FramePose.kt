package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyPoint

/**
 * Where the frame points and its position angle, with the mosaic grid laid on it.
 */
data class FramePose(
    val raDeg: Double,
    val decDeg: Double,
    val paDeg: Double,
    val grid: MosaicPlan = MosaicPlan.DEFAULTS,
    /** The highlighted mosaic panel, or null for none. */
    val highlightPanelId: Int? = null,
) {
    /**
     * Moves only the centre; the position angle, grid and highlighted panel carry over.
     */
    fun withPoint(point: SkyPoint): FramePose = copy(raDeg = point.ra, decDeg = point.dec)

    fun toSkyPoint(): SkyPoint = SkyPoint(raDeg, decDeg)
}
