package com.taldarix.nightfront.optics

import com.taldarix.nightfront.model.ImagingOptics
import kotlin.math.atan

/** Field of view and image scale of a telescope and camera. */
object OpticsMath {
    /** The sensor's field of view, in degrees. */
    data class FieldOfView(val horizontal: Double, val vertical: Double) {
        companion object {
            fun from(optics: ImagingOptics): FieldOfView = FieldOfView(
                angleDeg(optics.sensorWidthMm, optics.effectiveFocalLengthMm),
                angleDeg(optics.sensorHeightMm, optics.effectiveFocalLengthMm),
            )

            private fun angleDeg(sizeMm: Double, focalLengthMm: Double): Double =
                Math.toDegrees(2.0 * atan(sizeMm / (2.0 * focalLengthMm)))
        }
    }

    /** Arcseconds per pixel: 206.265 × pixel size (µm) / focal length (mm). */
    fun imageScale(pixelSizeUm: Double, focalLengthMm: Double): Double = 206.265 * pixelSizeUm / focalLengthMm
}
