package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.RaDec
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.hypot

/**
 * Window-space math for the camera frame overlay: laying a pose out as a field
 * frame, projecting its corners through a [SkyView], and hit-testing a press
 * against the projected frame to pick its drag mode.
 */
internal object FrameGeometry {
    /**
     * Lay the pose out on the sky, or refuse with a message: a missing camera, or
     * the layout's own message when it rejects the values.
     */
    fun layout(frame: FramePose, bounds: CatalogEntry.Bounds?): LayoutResult = try {
        LayoutResult.Laid(
            when (val grid = frame.grid) {
                is GridLayout.Camera -> {
                    // This return leaves layout directly with the refusal, so the result is never
                    // wrapped in Laid.
                    if (bounds == null || !bounds.isValid) {
                        return LayoutResult.Refused("The config's camera is not set (Imaging System page): there is no field to draw.")
                    }
                    CatalogEntry.FieldFrame.create(
                        frame.raDeg, frame.decDeg, frame.paDeg,
                        grid.columns, grid.rows, grid.overlap, bounds,
                    )
                }
                is GridLayout.Steps -> CatalogEntry.FieldFrame.create(
                    frame.raDeg, frame.decDeg, frame.paDeg,
                    grid.columns, grid.rows, grid.stepXDeg, grid.stepYDeg,
                )
            },
        )
    } catch (e: IllegalArgumentException) {
        // Only these two exception types become refusals. Any other exception propagates to the
        // caller.
        LayoutResult.Refused(e.message ?: e.toString())
    } catch (e: IllegalStateException) {
        LayoutResult.Refused(e.message ?: e.toString())
    }

    /**
     * The pair the camera grid yields for [bounds], or null when the grid is not a
     * camera grid, the bounds are missing or invalid, or the computation fails.
     */
    fun fieldCenter(frame: FramePose, bounds: CatalogEntry.Bounds?): Pair<Double, Double>? {
        val grid = frame.grid as? GridLayout.Camera ?: return null
        if (bounds == null || !bounds.isValid) return null
        // Any exception from the computation yields null rather than propagating.
        return runCatching {
            CatalogEntry.fieldExtent(grid.columns, grid.rows, grid.overlap, bounds)
        }.getOrNull()
    }

    /** The four corners through the sky map's projection, or null when the match does
     * not carry exactly four corners or any corner does not project. */
    fun projectCorners(sky: SkyView, match: CatalogEntry.Bounds.Match): List<ScreenPoint>? {
        if (match.corners.size != 4) return null
        // The return inside map leaves projectCorners, so one unprojectable corner discards the
        // whole quad.
        return match.corners.map { corner -> sky.project(corner.raDeg, corner.decDeg) ?: return null }
    }

    /** The rotation handle's screen position: the midpoint between the first corner of
     * the lowest-rank error-free match and the second corner of the highest-rank one,
     * pushed 30 px further away from the projected [center].
     *
     * Null when there is no error-free match, either match lacks four corners, a point
     * does not project, or the midpoint coincides with the center.
     */
    fun rotateHandle(sky: SkyView, fieldFrame: CatalogEntry.FieldFrame, center: RaDec): ScreenPoint? {
        // With a single error-free match, lead and tail are the same match, and the handle sits
        // off the edge from its first to its second corner.
        val lead = fieldFrame.matches.filter { it.errorCount == 0 }.minByOrNull { it.rank } ?: return null
        val tail = fieldFrame.matches.filter { it.errorCount == 0 }.maxByOrNull { it.rank } ?: return null
        if (lead.corners.size != 4 || tail.corners.size != 4) return null
        val b = sky.project(lead.corners[0].raDeg, lead.corners[0].decDeg) ?: return null
        val bPrime = sky.project(tail.corners[1].raDeg, tail.corners[1].decDeg) ?: return null
        val pc = sky.project(center.ra, center.dec) ?: return null
        val mx = (b.x + bPrime.x) / 2
        val my = (b.y + bPrime.y) / 2
        val dx = mx - pc.x
        val dy = my - pc.y
        val norm = hypot(dx, dy)
        // The comparison is negated so that a NaN norm also returns null.
        if (!(norm > 1e-9)) return null
        return ScreenPoint(
            x = mx + dx / norm * 30.0,
            y = my + dy / norm * 30.0,
        )
    }

    /**
     * Ray-cast (even-odd) containment of the point ([x], [y]) in a polygon.
     */
    fun containsPoint(polygon: List<ScreenPoint>, x: Double, y: Double): Boolean {
        var inside = false
        var i = 0
        // j starts at the last vertex so the closing edge is tested. An empty polygon never
        // contains the point.
        var j = polygon.size - 1
        while (i < polygon.size) {
            val pi = polygon[i]
            val pj = polygon[j]
            // The crossing test guarantees pi.y != pj.y, so the division never divides by zero and
            // horizontal edges never toggle.
            if ((pi.y > y) != (pj.y > y) && x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x) {
                inside = !inside
            }
            j = i++
        }
        return inside
    }

    /**
     * The drag mode for a press at window-space ([x], [y]). With [forcePan] every
     * press pans; with [allowRotate] a press within 12 px of the rotation handle
     * rotates; a press inside any match's projected quad moves the frame.
     */
    fun dragModeAt(
        sky: SkyView,
        fieldFrame: CatalogEntry.FieldFrame,
        center: RaDec,
        x: Double,
        y: Double,
        forcePan: Boolean,
        allowRotate: Boolean,
    ): NavigationMode {
        if (forcePan) return NavigationMode.PAN
        if (allowRotate) {
            // The handle is checked before the quads, so a press near it rotates even when it also
            // lies inside a quad.
            rotateHandle(sky, fieldFrame, center)?.let { h ->
                if (hypot(h.x - x, h.y - y) <= 12.0) return NavigationMode.ROTATE
            }
        }
        fieldFrame.matches.forEach { match ->
            val quad = projectCorners(sky, match) ?: return@forEach
            if (containsPoint(quad, x, y)) return NavigationMode.MOVE
        }
        return NavigationMode.PAN
    }
}
