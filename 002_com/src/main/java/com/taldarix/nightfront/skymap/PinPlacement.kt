package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CoordinateMath
import com.taldarix.nightfront.model.SkyPosition
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Calibration by pins. With two or more stars pinned, the image is placed
 * by a least-squares fit of scale, rotation and center on a tangent plane
 * about the pins' mean direction, refitted a few times about the solved
 * center.
 *
 * With one pin there is nothing to fit but a center, so rotation and scale
 * stay as in the given pose and only the center is moved.
 */
object PinPlacement {
    /**
     * Places the image from [pins], or null when there are none. Refuses
     * pins that lie at the same place on the image or on the sky. With three
     * or more pins both orientations are fitted, and the other one is taken
     * only when its residual is under half of the first.
     */
    fun solvePlacement(
        pins: List<StarPin>,
        width: Int,
        height: Int,
        pose: PlacementPose,
    ): FitResult? {
        if (pins.isEmpty()) return null
        for (i in pins.indices) {
            for (j in i + 1 until pins.size) {
                val a = pins[i]
                val b = pins[j]
                // Pins within 2 pixels on the image, or within 1 arcsecond on the sky, count as
                // the same place.
                val atPixels = hypot(a.imageX - b.imageX, a.imageY - b.imageY) < 2.0
                val atSky = CoordinateMath.separationDeg(a.raDeg, a.decDeg, b.raDeg, b.decDeg) * 3600.0 < 1.0
                if (atPixels || atSky) {
                    return FitResult.Refused("Two pins are at the same place. Pin stars farther apart.")
                }
            }
        }
        return if (pins.size == 1) {
            solveFromSinglePin(pins.single(), width, height, pose)
        } else {
            solveFromPins(pins, width, height, pose.mirrored).let { first ->
                if (pins.size >= 3 && first is FitResult.Fitted) {
                    // Try the other orientation and switch only when it is
                    // clearly better.
                    val other = solveFromPins(pins, width, height, !pose.mirrored)
                    // With three or more pins, solveFromPins always fills the residual, so both !!
                    // hold.
                    if (other is FitResult.Fitted && other.residualArcsec!! < 0.5 * first.residualArcsec!!) {
                        other
                    } else {
                        first
                    }
                } else {
                    first
                }
            }
        }
    }

    /**
     * One pin never fixes a scale or a rotation; keep those of [pose] and
     * move the center until the pin lands on its star.
     */
    private fun solveFromSinglePin(
        pin: StarPin,
        width: Int,
        height: Int,
        pose: PlacementPose,
    ): FitResult {
        var aimed = pose
        // A fixed eight recentering passes with no convergence test; the tangent point moves each
        // pass, so one pass alone leaves an error off-axis.
        repeat(8) {
            val wcs = aimed.toTanWcs(width, height)
                ?: return FitResult.Refused(
                    "These pins cannot fix a placement. Remove the last pin and try another star.",
                )
            val plane = TangentPlane(aimed.raDeg, aimed.decDeg)
            val point = plane.project(pin.raDeg, pin.decDeg)
                ?: return FitResult.Refused(
                    "A pin is 90° or more from the image. Remove it and pin again.",
                )
            // The plane point the current placement puts the pin at; the
            // difference is how far the center must move to lay the pin on
            // its star.
            val landsAt = doubleArrayOf(
                wcs.cd11 * (pin.imageX - wcs.crpix1) + wcs.cd12 * (pin.imageY - wcs.crpix2),
                wcs.cd21 * (pin.imageX - wcs.crpix1) + wcs.cd22 * (pin.imageY - wcs.crpix2),
            )
            // Shifting by the difference between the pin's projection and where it lands moves the
            // center so the pin lands on its star.
            aimed = aimed.withRaDec(plane.unproject(point[0] - landsAt[0], point[1] - landsAt[1]))
        }
        val wcs = aimed.toTanWcs(width, height)
            ?: return FitResult.Refused(
                "These pins cannot fix a placement. Remove the last pin and try another star.",
            )
        // One pin leaves nothing to measure a residual against, so it is null.
        return FitResult.Fitted(aimed, wcs, 1, null)
    }

    private fun solveFromPins(
        pins: List<StarPin>,
        width: Int,
        height: Int,
        mirrored: Boolean,
    ): FitResult {
        // The image center in pixel coordinates; e.g. width 100 gives 50.5.
        val centerX = (width + 1) / 2.0
        val centerY = (height + 1) / 2.0
        val mirror = if (mirrored) -1.0 else 1.0
        // Tangent point for the first round; later rounds use the solved center.
        var center = meanDirection(pins)
            ?: return FitResult.Refused(
                "These pins cannot fix a placement. Remove the last pin and try another star.",
            )
        var fitted: PlacementPose? = null
        // Local-tangent-plane least squares, then move the tangent point to
        // the solved center and fit again; four rounds in all.
        repeat(4) {
            val plane = TangentPlane(center.raDeg, center.decDeg)
            val xs = DoubleArray(pins.size)
            val ys = DoubleArray(pins.size)
            val us = DoubleArray(pins.size)
            val vs = DoubleArray(pins.size)
            for ((index, pin) in pins.withIndex()) {
                val projected = plane.project(pin.raDeg, pin.decDeg)
                    ?: return FitResult.Refused(
                        "A pin is 90° or more from the image. Remove it and pin again.",
                    )
                // A mirrored frame flips the x axis about the image center.
                xs[index] = mirror * (pin.imageX - centerX)
                ys[index] = pin.imageY - centerY
                us[index] = projected[0]
                vs[index] = projected[1]
            }
            var meanX = 0.0
            var meanY = 0.0
            var meanU = 0.0
            var meanV = 0.0
            for (index in pins.indices) {
                meanX += xs[index]
                meanY += ys[index]
                meanU += us[index]
                meanV += vs[index]
            }
            meanX /= pins.size
            meanY /= pins.size
            meanU /= pins.size
            meanV /= pins.size
            var norm = 0.0
            var s0 = 0.0 // sum of du·dx + dv·dy: the rotation's cosine part
            var s1 = 0.0 // sum of du·dy - dv·dx: its sine part
            for (index in pins.indices) {
                val dx = xs[index] - meanX
                val dy = ys[index] - meanY
                val du = us[index] - meanU
                val dv = vs[index] - meanV
                norm += dx * dx + dy * dy
                s0 += du * dx + dv * dy
                s1 += du * dy - dv * dx
            }
            // norm is zero only when every pin has the same image position.
            if (!(norm > 0.0)) {
                return FitResult.Refused(
                    "Two pins are at the same place. Pin stars farther apart.",
                )
            }
            // The fit is du = a·dx + b·dy, dv = -b·dx + a·dy with a = s0/norm and b = s1/norm.
            // cosTheta and sinTheta are -a and -b, so they carry the scale as well as the angle.
            val cosTheta = -s0 / norm
            val sinTheta = -s1 / norm
            // In plane degrees per pixel; e.g. 0.0005 becomes 1.8 arcsec per pixel below.
            val scaleFactor = hypot(cosTheta, sinTheta)
            // The least-squares scale must be a positive, finite number;
            // degenerate pins can drive it to zero or to infinity.
            if (!(scaleFactor > 0.0) || !scaleFactor.isFinite()) {
                return FitResult.Refused(
                    "These pins cannot fix a placement. Remove the last pin and try another star.",
                )
            }

            // Carry the fitted image center from the plane to the sphere.
            val solved = plane.unproject(
                meanU + cosTheta * meanX + sinTheta * meanY,
                meanV - sinTheta * meanX + cosTheta * meanY,
            )
            // atan2 gives (-180, 180]; a negative remainder gets 360 added, so the angle lies in
            // [0, 360). For example, -30 becomes 330.
            val anglePa = Math.toDegrees(atan2(sinTheta, cosTheta)).let { angle ->
                ((angle % 360.0).let { remainder ->
                    if (remainder != 0.0 && remainder.sign != 360.0.sign) remainder + 360.0 else remainder
                })
            }
            fitted = PlacementPose(
                raDeg = solved.raDeg,
                decDeg = solved.decDeg,
                paDeg = anglePa,
                scaleArcsecPerPx = scaleFactor * 3600.0,
                mirrored = mirrored,
            )
            // The next round projects about this center, so the tangent-plane approximation is
            // best where the image is.
            center = solved
        }
        val pose = fitted
            ?: return FitResult.Refused(
                "These pins cannot fix a placement. Remove the last pin and try another star.",
            )
        val wcs = pose.toTanWcs(width, height)
            ?: return FitResult.Refused(
                "These pins cannot fix a placement. Remove the last pin and try another star.",
            )
        // Two pins fit exactly; only three or more leave a residual to
        // report.
        val residual = if (pins.size >= 3) {
            // The pins are non-empty here, so null can only mean the wcs failed to place a pin.
            computeRmsArcsec(wcs, pins) ?: run {
                return FitResult.Refused(
                    "A pin is 90° or more from the image. Remove it and pin again.",
                )
            }
        } else {
            null
        }
        return FitResult.Fitted(pose, wcs, pins.size, residual)
    }

    /**
     * The RMS separation on the sky, in arcseconds, between where [wcs]
     * places each pin and the pin's star. Null when there are no pins or the
     * wcs cannot place one.
     */
    fun computeRmsArcsec(
        wcs: TanWcs,
        pins: List<StarPin>,
    ): Double? {
        if (pins.isEmpty()) return null
        var sum = 0.0
        for (pin in pins) {
            val placedAt = wcs.pixelToSky(pin.imageX, pin.imageY) ?: return null
            val miss = CoordinateMath.separationDeg(
                placedAt.raDeg, placedAt.decDeg,
                pin.raDeg, pin.decDeg,
            ) * 3600.0
            sum += miss * miss
        }
        // For example, misses of 3 and 4 arcseconds give sqrt(12.5), about 3.54.
        return sqrt(sum / pins.size)
    }

    /** The mean direction of [pins] on the sky: their unit vectors summed
     *  and normalized. Null when they cancel. */
    private fun meanDirection(pins: List<StarPin>): SkyPosition? {
        var sx = 0.0
        var sy = 0.0
        var sz = 0.0
        for (pin in pins) {
            val v = TangentPlane.toVector(pin.raDeg, pin.decDeg)
            sx += v[0]
            sy += v[1]
            sz += v[2]
        }
        val norm = sqrt(sx * sx + sy * sy + sz * sz)
        // The vectors can cancel, e.g. for two antipodal pins, leaving no direction to normalize.
        if (!(norm > 0.0)) return null
        return TangentPlane.toEquatorial(sx / norm, sy / norm, sz / norm)
    }
}
