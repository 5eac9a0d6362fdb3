package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.SkyPosition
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
        val isUsable: Boolean get() = isValid
        val widthDeg: Double get() = widthPx * sizeArcsec / 3600.0
        val heightDeg: Double get() = heightPx * sizeArcsec / 3600.0

        object ExposureScaleFactory {
            /** The field of [optics]'s sensor at its image scale. */
            fun create(optics: ImagingOptics): Bounds =
                Bounds(optics.sensorWidthPx, optics.sensorHeightPx, optics.imageScale)
        }

        /** One panel of a laid-out frame: its corners, counter-clockwise from the lower left, its
         * place in the mosaic and how many of its corners are not finite; [position] is its centre. */
        class Match(val corners: List<SkyPosition>, val rank: Int, val errorCount: Int, val position: SkyPoint)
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

    /** A laid-out frame: its panels, row by row, turned by [rotationDeg] east of north. */
    class FieldFrame(val matches: List<Bounds.Match>, val rotationDeg: Double) {
        companion object {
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

            /**
             * The [drawnWidth] × [drawnHeight] panels of [bounds] about ([centerRa], [centerDec]),
             * neighbours overlapping by [offset], the whole turned by [rotationDegrees] east of north;
             * laid out on the tangent plane of the centre, as a flat sensor sees it.
             */
            fun create(
                centerRa: Double,
                centerDec: Double,
                rotationDegrees: Double,
                drawnWidth: Int,
                drawnHeight: Int,
                offset: Offset,
                bounds: Bounds,
            ): FieldFrame {
                require(bounds.isValid) { "The camera's field is not set" }
                require(drawnWidth >= 1 && drawnHeight >= 1) { "A mosaic has at least one panel" }
                val (overlapX, overlapY) = when (offset) {
                    is Offset.Fixed -> Pair(bounds.widthPx * offset.value, bounds.heightPx * offset.value)
                    is Offset.PixelOffset -> Pair(offset.value, offset.value)
                }
                return lay(
                    centerRa, centerDec, rotationDegrees, drawnWidth, drawnHeight,
                    bounds.widthPx.toDouble(), bounds.heightPx.toDouble(),
                    bounds.widthPx - overlapX, bounds.heightPx - overlapY, bounds.sizeArcsec,
                )
            }

            /**
             * The [columns] × [rows] panels of [stepXDeg] × [stepYDeg] degrees about ([centerRa],
             * [centerDec]), neighbours abutting, the whole turned by [rotationDegrees] east of north.
             */
            fun create(
                centerRa: Double,
                centerDec: Double,
                rotationDegrees: Double,
                columns: Int,
                rows: Int,
                stepXDeg: Double?,
                stepYDeg: Double?,
            ): FieldFrame {
                require(stepXDeg != null && stepYDeg != null && stepXDeg > 0.0 && stepYDeg > 0.0) {
                    "The grid's steps are not set"
                }
                require(columns >= 1 && rows >= 1) { "A mosaic has at least one panel" }
                // One "pixel" of 3600 arcseconds is a degree.
                return lay(centerRa, centerDec, rotationDegrees, columns, rows, stepXDeg, stepYDeg, stepXDeg, stepYDeg, 3600.0)
            }

            /** Panels of [width] × [height] pixels of [pixelScale] arcseconds, [stepX] × [stepY] apart. */
            private fun lay(
                centerRa: Double,
                centerDec: Double,
                rotationDegrees: Double,
                columns: Int,
                rows: Int,
                width: Double,
                height: Double,
                stepX: Double,
                stepY: Double,
                pixelScale: Double,
            ): FieldFrame {
                val rotation = toRadians(rotationDegrees)
                val panels = (0 until rows).flatMap { row ->
                    (0 until columns).map { column ->
                        // NINA numbers its panels from the opposite corner: rank 0 (NINA's panel 1) is the last cell.
                        val cx = ((columns - 1) / 2.0 - column) * stepX
                        val cy = ((rows - 1) / 2.0 - row) * stepY
                        val corners = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1).map { (sx, sy) ->
                            offsetPoint(centerRa, centerDec, cx + sx * width / 2.0, cy + sy * height / 2.0, rotation, pixelScale)
                        }
                        val errors = corners.count { !it.raDeg.isFinite() || !it.decDeg.isFinite() }
                        val centre = offsetPoint(centerRa, centerDec, cx, cy, rotation, pixelScale)
                        Bounds.Match(corners, row * columns + column, errors, SkyPoint(centre.raDeg, centre.decDeg))
                    }
                }
                return FieldFrame(panels, toDegrees(rotationDegrees))
            }

            /** A position angle in degrees, wrapped into 0..360. */
            fun toDegrees(angleDeg: Double): Double = angleDeg.mod(360.0)

            /** A position angle in degrees, in radians. */
            fun toRadians(angleDeg: Double): Double = Math.toRadians(angleDeg)

            /**
             * The sky position ([dxPx], [dyPx]) pixels of [pixelScale] arcseconds from ([ra], [dec]) on
             * a sensor turned by [rotationRad] east of north; x runs east and y north before the turn.
             */
            fun offsetPoint(
                ra: Double,
                dec: Double,
                dxPx: Double,
                dyPx: Double,
                rotationRad: Double,
                pixelScale: Double,
            ): SkyPosition {
                val u = dxPx * pixelScale / ARCSEC_PER_RADIAN
                val v = dyPx * pixelScale / ARCSEC_PER_RADIAN
                val x = u * cos(rotationRad) + v * sin(rotationRad)
                val y = -u * sin(rotationRad) + v * cos(rotationRad)
                val (pointRa, pointDec) = azimuthalEquidistantDeproject(x, y, ra, dec)
                return SkyPosition(pointRa, pointDec)
            }

            private const val ARCSEC_PER_RADIAN = 206_264.80624709636
        }
    }
}
