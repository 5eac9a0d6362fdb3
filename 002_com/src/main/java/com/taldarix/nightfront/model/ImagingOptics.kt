/*
 * Holds one telescope-and-camera setup and derives effective focal length, sensor size in mm,
 * field of view, focal ratio and image scale from it, recomputing each on every read. The create
 * factory checks nullable raw inputs and returns null when a required value is missing or not
 * positive. Instances it builds therefore have positive focal length, sensor dimensions, pixel
 * size and reducer.
 */
package com.taldarix.nightfront.model

import com.taldarix.nightfront.optics.OpticsMath

data class ImagingOptics(
    private val focalLengthMm: Double,
    val sensorWidthPx: Int,
    val sensorHeightPx: Int,
    val pixelSizeUm: Double,
    private val reducerFactor: Double,
    private val apertureMm: Double?
) {
    /**
     * A reducer scales focal length, so 800 mm with 0.8 gives 640 mm.
     */
    val effectiveFocalLengthMm: Double
        get() = focalLengthMm * reducerFactor

    /**
     * Micrometres divided by 1000 give mm, so 6000 px at 3.76 µm is 22.56 mm.
     */
    val sensorWidthMm: Double
        get() = sensorWidthPx * pixelSizeUm / 1000.0

    val sensorHeightMm: Double
        get() = sensorHeightPx * pixelSizeUm / 1000.0

    val horizontalFov: Double
        get() = OpticsMath.FieldOfView.from(this).horizontal

    val verticalFov: Double
        get() = OpticsMath.FieldOfView.from(this).vertical

    val fNumber: Double?
        get() = computeFNumber(focalLengthMm, reducerFactor, apertureMm)

    val imageScale: Double
        get() = OpticsMath.imageScale(pixelSizeUm, effectiveFocalLengthMm)

    companion object {

        fun computeFNumber(
            focalLengthMm: Double?,
            reducerFactor: Double?,
            apertureMm: Double?
        ): Double? {
            if (focalLengthMm == null || focalLengthMm <= 0.0) return null
            if (apertureMm == null || apertureMm <= 0.0) return null
            // The reducer is included, so 800 mm, 0.8 and a 100 mm aperture give 6.4, and a null
            // reducer counts as 1.
            return focalLengthMm * (reducerFactor ?: 1.0) / apertureMm
        }

        fun create(
            focalLengthMm: Double?,
            sensorWidthPx: Int?,
            sensorHeightPx: Int?,
            pixelSizeUm: Double?,
            reducerFactor: Double?,
            apertureMm: Double?
        ): ImagingOptics? {
            if (focalLengthMm == null || focalLengthMm <= 0.0) return null
            if (sensorWidthPx == null || sensorWidthPx <= 0) return null
            if (sensorHeightPx == null || sensorHeightPx <= 0) return null
            if (pixelSizeUm == null || pixelSizeUm <= 0.0) return null

            val reducer = reducerFactor ?: 1.0
            if (reducer <= 0.0) return null

            return ImagingOptics(
                focalLengthMm = focalLengthMm,
                sensorWidthPx = sensorWidthPx,
                sensorHeightPx = sensorHeightPx,
                pixelSizeUm = pixelSizeUm,
                reducerFactor = reducer,
                apertureMm = apertureMm
                    .takeIf { it != null && it > 0.0 }
            )
        }
    }
}
