package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.ImagingOptics
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** A camera's field on the sky, and mosaics of it: the field's bounds, the overlap between panels and the frame about a centre. */
object CatalogEntry {

    /** A camera field: [widthPx] × [heightPx] pixels of [sizeArcsec] arcseconds each. */
    data class Bounds(val widthPx: Int, val heightPx: Int, val sizeArcsec: Double) {
        val isValid: Boolean get() = widthPx > 0 && heightPx > 0 && sizeArcsec > 0.0 && sizeArcsec.isFinite()
        val widthDeg: Double get() = widthPx * sizeArcsec / 3600.0
        val heightDeg: Double get() = heightPx * sizeArcsec / 3600.0

        object ExposureScaleFactory {
            /** The field of [optics]'s sensor at its image scale. */
            fun create(optics: ImagingOptics): Bounds =
                Bounds(optics.sensorWidthPx, optics.sensorHeightPx, optics.imageScale)
        }
    }

    /** The overlap between neighbouring panels: a fraction of the panel, or a count of pixels. */
    sealed interface Offset {
        val value: Double

        data class Fixed(override val value: Double) : Offset
        data class PixelOffset(override val value: Double) : Offset
    }

    /**
     * The width and height, in degrees, that [columns] × [rows] panels of [bounds] cover when
     * neighbours overlap by [offset].
     */
    fun fieldExtent(columns: Int, rows: Int, offset: Offset, bounds: Bounds): Pair<Double, Double> {
        require(bounds.isValid) { "The camera's field is not set" }
        val (overlapX, overlapY) = when (offset) {
            is Offset.Fixed -> Pair(bounds.widthDeg * offset.value, bounds.heightDeg * offset.value)
            is Offset.PixelOffset -> (offset.value * bounds.sizeArcsec / 3600.0).let { Pair(it, it) }
        }
        return Pair(
            columns * bounds.widthDeg - (columns - 1) * overlapX,
            rows * bounds.heightDeg - (rows - 1) * overlapY,
        )
    }

    object FieldFrame {
        /**
         * The sky position from which the centre ([ra], [dec]) lies at the plane offset
         * ([rightAscensionDeltaDeg], [declinationDeltaDeg]), east and north, turned by
         * [rotationDeg]; the stereographic plane about the centre.
         */
        fun offsetFromCentre(
            ra: Double,
            dec: Double,
            rightAscensionDeltaDeg: Double,
            declinationDeltaDeg: Double,
            rotationDeg: Double,
        ): RaDec {
            val rotation = Math.toRadians(rotationDeg)
            val east = -Math.toRadians(rightAscensionDeltaDeg)
            val north = -Math.toRadians(declinationDeltaDeg)
            val x = east * cos(rotation) + north * sin(rotation)
            val y = -east * sin(rotation) + north * cos(rotation)
            val rho = hypot(x, y)
            if (rho == 0.0) return RaDec(ra.mod(360.0), dec)
            val c = 2.0 * atan(rho / 2.0)
            val dec0 = Math.toRadians(dec)
            val decOut = asin(cos(c) * sin(dec0) + y * sin(c) * cos(dec0) / rho)
            val raOut = Math.toRadians(ra) + atan2(x * sin(c), rho * cos(dec0) * cos(c) - y * sin(dec0) * sin(c))
            return RaDec(Math.toDegrees(raOut).mod(360.0), Math.toDegrees(decOut))
        }
    }
}
