package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.ImagingOptics
import kotlinx.serialization.Serializable

/**
 *  Equipment (optics + sensor) - Immutable.
 * @property focalLengthMm Focal length in millimetres.
 * @property sensorWidthPx Sensor width in pixels.
 * @property sensorHeightPx Sensor height in pixels.
 * @property pixelSizeUm Individual pixel size in micrometres.
 * @property reducerFactor Focal reducer magnification factor.
 * @property apertureMm Aperture diameter in millimetres.
 */
@Serializable
data class OpticsConfig(
        val focalLengthMm: Double? = null,
        val sensorWidthPx: Int? = null,
        val sensorHeightPx: Int? = null,
        val pixelSizeUm: Double? = null,
        val reducerFactor: Double? = null,
        val apertureMm: Double? = null,
) {
    /**
     * Converts to the domain model, passing every field unchanged and possibly null, in
     * declaration order. Null defaults let partial serialized configs decode, and any handling of
     * missing values is left to ImagingOptics.create.
     */
    fun toModel() =
            ImagingOptics.create(
                    focalLengthMm,
                    sensorWidthPx,
                    sensorHeightPx,
                    pixelSizeUm,
                    reducerFactor,
                    apertureMm
            )
}
