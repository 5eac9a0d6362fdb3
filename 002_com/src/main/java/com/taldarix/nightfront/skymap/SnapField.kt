package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyPoint
import kotlin.math.hypot

/**
 * Free-camera snap field, built from a placed projection.
 *
 *  - [center]: the aimed sky point;
 *  - [radiusDeg]: the search radius around [center];
 *  - [workWidth]/[workHeight]/[workScaleArcsec]: the uniformly downsized work raster the
 *    pipeline decodes at (cap [MAX_WORK_SIDE] longest side).
 */
internal data class SnapField(
    val center: SkyPoint,
    val radiusDeg: Double,
    private val workWidth: Int,
    private val workHeight: Int,
    val workScaleArcsec: Double,
) {
    companion object {
        /**
         * Longest work-raster side in pixels.
         */
        const val MAX_WORK_SIDE = 2000

        /**
         * Adds 4.5% beyond the centre-to-corner distance.
         */
        private const val CORNER_PAD = 1.045

        /**
         * Build the snap field from a placed projection. Returns `null` when the pose yields
         * no WCS.
         */
        fun create(pose: PlacementPose, inputWidth: Int, inputHeight: Int, limit: Int = MAX_WORK_SIDE): SnapField? {
            val (workWidth, workHeight) = Sha256Digests.fit(inputWidth, inputHeight, limit)
            // The WCS is rescaled to the work raster, so its pixel scale is per work pixel, not
            // per input pixel.
            val wcs = pose.toTanWcs(inputWidth, inputHeight)?.rescaled(workWidth, workHeight) ?: return null
            val workScale = wcs.scaleArcsecPerPx
            val cornerSpanPx = hypot(workWidth.toDouble(), workHeight.toDouble())
            // Example: 2000×1500 work and 2″/px gives a half diagonal of 1250 px. That is 2500″ ×
            // 1.045 + 410.4 = 3022.9″, about 0.84°.
            val radiusDeg = ((cornerSpanPx / 2.0 * workScale * CORNER_PAD) + 410.4) / 3600.0
            return SnapField(SkyPoint(pose.raDeg, pose.decDeg), radiusDeg, workWidth, workHeight, workScale)
        }
    }
}
