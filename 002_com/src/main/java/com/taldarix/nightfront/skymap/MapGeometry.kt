package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Screen↔sky geometry for the map gestures: panning, zooming, resizing and
 * recentring a [SkyView], and converting between a screen point and the sky
 * coordinates under it.
 */
internal object MapGeometry {
    /** Multiplicative zoom step for one unit of a gesture, and for a wheel notch. */
    fun zoomStep(delta: Float): Double = if (delta.isNaN() || delta == 0f) 1.0
        else if (delta > 0f) 1.25 else 0.8

    /** Shift the view by `(dx, dy)` screen pixels (drag / pan gesture). */
    fun shift(view: SkyView, dx: Double, dy: Double): SkyView = view.panBy(dx, dy)

    /**
     * Resize the view to `width` × `height` pixels, adjusting the field of view so
     * the angular scale per pixel stays the same.
     */
    fun scaleAbout(view: SkyView, width: Double, height: Double): SkyView {
        // At a fixed focal length the pixel half-extent is 2·focal·tan(fov/4), as in fieldOfView.
        // For example, 90° at double the width gives 4·atan(0.8284) ≈ 158.6°.
        val newFov = Math.toDegrees(4.0 * atan(tan(Math.toRadians(view.fieldDeg) / 4.0) * width / view.widthPx))
        return view.resized(width, height).withFieldOfView(newFov)
    }

    /**
     * Horizontal centre of the area left after removing `windowInsetPx` from the width.
     * Falls back to the full centre when the inset is not a positive finite value or
     * leaves less than 64 pixels.
     */
    fun visibleHalfWidth(view: SkyView, windowInsetPx: Double): Double {
        val inset = if (windowInsetPx.isNaN() || windowInsetPx <= 0.0 || windowInsetPx > Double.MAX_VALUE) 0.0 else windowInsetPx
        // Example: width 1000 with inset 300 gives 350; an inset of 950 leaves 50 < 64, so the
        // result is 500.
        return if (inset == 0.0 || view.widthPx - inset < 64) view.widthPx / 2.0 else (view.widthPx - inset) / 2.0
    }

    /** Recentre so that `(ra, dec)` lands at the centre of the visible area. */
    fun recenterAt(view: SkyView, ra: Double, dec: Double, windowInsetPx: Double): SkyView {
        val centerX = visibleHalfWidth(view, windowInsetPx)
        if (centerX == view.widthPx / 2.0) return view.centeredAt(ra, dec)
        val built = findCenterSolution(ra, dec, view, centerX, view.heightPx / 2.0, preferredDec = dec) ?: return view.centeredAt(ra, dec)
        return view.centeredAt(built.first, built.second)
    }

    /** Apply a zoom factor about the centre of the visible area. */
    fun applyZoom(view: SkyView, factor: Double, windowInsetPx: Double): SkyView {
        val visibleCentre = visibleHalfWidth(view, windowInsetPx)
        return if (visibleCentre == view.widthPx / 2.0) zoomBy(view, factor)
            else zoomKeepingPoint(view, factor, visibleCentre, view.heightPx / 2.0)
    }

    /**
     * Zoom by [factor], then recentre so the sky point that was under screen
     * `(fx, fy)` stays there. Keeps the plain zoomed view when no recentring
     * brings that point back within [PRESERVE_EPS_DEG]. No-op when the factor is
     * not a positive finite value.
     */
    fun zoomKeepingPoint(view: SkyView, factor: Double, fx: Double, fy: Double): SkyView {
        if (factor.isNaN() || factor == 0.0 || factor > Double.MAX_VALUE || factor <= 0.0) return view
        val zoomed = view.withFieldOfView(view.fieldDeg * factor)
        if (zoomed.fieldDeg == view.fieldDeg) return view     // no zoom — nothing to preserve
        val target = view.unproject(fx, fy) ?: return zoomed
        val solved = findCenterSolution(target.ra, target.dec, zoomed, fx, fy, view.decDeg) ?: return zoomed
        val candidate = zoomed.centeredAt(solved.first, solved.second)
        val landed = candidate.unproject(fx, fy) ?: return zoomed
        return if (angularDistance(landed.ra, landed.dec, target.ra, target.dec) <= PRESERVE_EPS_DEG) candidate else zoomed
    }

    /** Scale the field of view by [factor]; no-op when the factor is not a positive finite value. */
    fun zoomBy(view: SkyView, factor: Double): SkyView {
        // NaN fails both comparisons, and infinity fails the abs bound.
        if (abs(factor) <= Double.MAX_VALUE && factor > 0.0) return view.withFieldOfView(view.fieldDeg * factor)
        return view
    }

    /** Match tolerance in degrees (0.01 arcsecond). */
    private const val PRESERVE_EPS_DEG = 2.777777777777778e-06

    /**
     * Finds a view centre `(ra, dec)` in degrees such that the sky point
     * `(isRa, isDec)` appears at screen `(viewCx, viewCy)`. Candidate centre
     * declinations are tried nearest to [preferredDec] first; each is verified
     * by projecting back. Returns null when none fits.
     */
    private fun findCenterSolution(isRa: Double, isDec: Double, view: SkyView, viewCx: Double, viewCy: Double, preferredDec: Double): Pair<Double, Double>? {
        val focalZ = view.focalPx
        // Screen offsets divided by the focal length. v grows upward while screen y grows
        // downward.
        val u = -(viewCx - view.widthPx / 2.0) / focalZ; val v = (view.heightPx / 2.0 - viewCy) / focalZ
        // Inverse of the same radius law: cx is the cosine of the off-axis angle and cy·a its
        // sine. a = 0 gives cx = cy = 1; a = 2 gives cx = 0 and cy = 0.5, which is 90° off axis.
        val a2 = u * u + v * v; val den = 4.0 + a2
        val cx = (4.0 - a2) / den; val cy = 4.0 / den
        val ap = cy * v
        // sin(isDec) = cx·sin(chi) + ap·cos(chi) = amp·sin(chi + aTrav), which gives two candidate
        // centre declinations.
        val amp = sqrt(cx * cx + ap * ap)
        if (!(amp > 0.0)) return null
        val asinT = sin(Math.toRadians(isDec)) / amp
        // The small slack admits values just past ±1 from rounding; the clamp then keeps asin
        // defined.
        if (asinT > 1.000000000001 || asinT < -1.000000000001) return null
        val alpha = asin(asinT.coerceIn(-1.0, 1.0)); val aTrav = atan2(ap, cx)
        val desired = Math.toRadians(preferredDec)
        // Keep only roots that are valid declinations, within ±90°, and try the one closest to the
        // preferred declination first.
        val signs = listOf(alpha - aTrav, Math.PI - alpha - aTrav)
            .map { wrapAngle(it) }
            .filter { it >= -1.5707963267958966 && it <= 1.5707963267958966 }
            .map { it.coerceIn(-Math.PI / 2, Math.PI / 2) }
            .sortedBy { abs(it - desired) }
        for (chi in signs) {
            // The centre's right ascension is the target's minus the screen point's hour-angle
            // offset, so a point left of centre yields a centre RA different from the target's.
            val raDeg = Math.toDegrees(Math.toRadians(isRa) - atan2(u * cy, cos(chi) * cx - v * cy * sin(chi)))
            val candidate = raDeg.mod(360.0) to Math.toDegrees(chi)
            // Each root is checked by projecting back, since only a round trip confirms it.
            val landed = view.centeredAt(candidate.first, candidate.second).unproject(viewCx, viewCy) ?: continue
            if (angularDistance(landed.ra, landed.dec, isRa, isDec) <= PRESERVE_EPS_DEG) return candidate
        }
        return null
    }

    /** Reduce an angle in radians to (-π, π]. */
    private fun wrapAngle(angle: Double): Double {
        var wrapped = angle
        while (wrapped > Math.PI) wrapped -= 2 * Math.PI
        while (wrapped <= -Math.PI) wrapped += 2 * Math.PI
        return wrapped
    }

    /** Great-circle angle (degrees) between two (ra, dec) sky points. */
    fun angularDistance(raA: Double, decA: Double, raB: Double, decB: Double): Double {
        val adr = Math.toRadians(decA); val bdr = Math.toRadians(decB); val dra = Math.toRadians(raB - raA)
        val sinHalfDec = sin((bdr - adr) / 2.0); val coslat = cos(adr) * cos(bdr); val sinHalfRa = sin(dra / 2.0)
        // The clamp keeps asin within its domain when rounding pushes the haversine sum past 1.
        return Math.toDegrees(2.0 * asin(sqrt((sinHalfDec * sinHalfDec + coslat * (sinHalfRa * sinHalfRa)).coerceIn(0.0, 1.0))))
    }

    /** Vertical field of view (degrees) spanned by the view's height at its focal length. */
    fun fieldOfView(view: SkyView): Double {
        return Math.toDegrees(4.0 * atan(view.heightPx / 2.0 / view.focalPx / 2.0))
    }
}
