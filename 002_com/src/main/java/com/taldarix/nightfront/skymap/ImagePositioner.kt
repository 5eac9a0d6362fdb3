package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.ranges.coerceIn

/**
 * Pure manual-placement maths: every adjustment is a transformation of a
 * [PlacementPose], testable without UI.
 */
internal object ImagePositioner {

    /**
     * Displaces the pose by a SCREEN displacement at the current view: the
     * projected centre moves by ([dx], [dy]) and the new centre is read back
     * via unprojection. A centre that cannot be projected or unprojected
     * leaves the pose untouched.
     */
    public fun shiftBy(pose: PlacementPose, view: SkyView, dx: Double, dy: Double): PlacementPose {
        // If either projection step fails, the pose is returned whole rather than half-moved.
        val origin = view.project(pose.raDeg, pose.decDeg) ?: return pose
        val target = view.unproject(origin.x + dx, origin.y + dy) ?: return pose
        return pose.withRaDec(com.taldarix.nightfront.model.SkyPosition(target.ra, target.dec))
    }

    /** Shifts by one screen pixel per step, ten when [coarse]. */
    public fun nudge(pose: PlacementPose, view: SkyView, sx: Int, sy: Int, coarse: Boolean): PlacementPose {
        // sx and sy are signed step counts: sx = -2 with coarse shifts 20 px left.
        val step = if (coarse) COARSE_NUDGE_PX else FINE_NUDGE_PX
        return shiftBy(pose, view, sx * step, sy * step)
    }

    /** Rotates by the keyboard step around the image centre. */
    public fun rotateStep(pose: PlacementPose, clockwise: Boolean): PlacementPose =
        rotateBy(pose, if (clockwise) ROTATION_STEP_DEG else -ROTATION_STEP_DEG)

    /** Rotates by a degree angle around the image centre, normalised to [0, 360). */
    public fun rotateBy(pose: PlacementPose, degrees: Double): PlacementPose {
        if (!degrees.isFinite()) return pose
        // Kotlin's % keeps the dividend's sign. 350 + 20 gives 10, while 10 - 20 gives -10, which
        // is lifted to 350.
        val rotated = (pose.paDeg + degrees) % FULL_TURN_DEG
        val normalized = if (rotated != 0.0 && rotated.sign != FULL_TURN_DEG.sign)
            rotated + FULL_TURN_DEG else rotated
        return pose.copy(paDeg = normalized)
    }

    /**
     * Rotates the pose by the angle from [first] to [second] as seen from the
     * projected centre and, unless [preserveSize], scales it by the ratio of
     * their distances. Points within a pixel of the centre leave the pose
     * untouched.
     */
    public fun rotateToAlign(
        pose: PlacementPose,
        view: SkyView,
        first: ScreenPoint,
        second: ScreenPoint,
        preserveSize: Boolean,
    ): PlacementPose {
        val origin = view.project(pose.raDeg, pose.decDeg) ?: return pose
        val distA = hypot(first.x - origin.x, first.y - origin.y)
        val distB = hypot(second.x - origin.x, second.y - origin.y)
        // The negated form also rejects NaN distances.
        if (!(distA > MIN_ALIGN_DISTANCE_PX && distB > MIN_ALIGN_DISTANCE_PX)) return pose
        // Screen y pointing down: the rotation angle in standard orientation
        // is the NEGATIVE atan2.
        val angleA = atan2(-(first.y - origin.y), first.x - origin.x)
        // y is negated because screen y grows downward.
        val angleB = atan2(-(second.y - origin.y), second.x - origin.x)
        // The difference is brought into (-π, π] so the shorter turn is applied: a 350° difference
        // becomes -10°.
        val rotated = rotateBy(pose, Math.toDegrees(wrapAngle(angleB - angleA)))
        // The scale follows the distance ratio: dragging from 100 px to 200 px from the centre
        // doubles arcsec per pixel, clamped to [0.001, 3600].
        return if (preserveSize) rotated
        else rotated.copy(scaleArcsecPerPx = (pose.scaleArcsecPerPx * distB / distA)
            .coerceIn(MIN_SCALE, MAX_SCALE))
    }

    /**
     * The four image corners projected to screen coordinates; a corner that
     * cannot be projected is `null`. Order: TL, TR, BR, BL.
     */
    public fun cornerPixels(view: SkyView, wcs: TanWcs): List<ScreenPoint?> {
        // Corners at 0.5 and size + 0.5 are the outer pixel edges when pixel centres sit at
        // 1..size.
        val half = 0.5
        val maxX = wcs.width + half
        val maxY = wcs.height + half
        return listOf(half to half, maxX to half, maxX to maxY, half to maxY).map { (px, py) ->
            wcs.pixelToSky(px, py)?.let { view.project(it.raDeg, it.decDeg) }
        }
    }

    /**
     * The index of the nearest non-null point within [slop] of ([x], [y]);
     * `null` when none is that close.
     */
    public fun nearestIndex(
        points: List<ScreenPoint?>,
        x: Double,
        y: Double,
        slop: Double,
    ): Int? {
        var nearest = -1
        var nearestDistance = slop
        points.forEachIndexed { index, point ->
            if (point == null) return@forEachIndexed
            val distance = hypot(point.x - x, point.y - y)
            // "<=" lets a point exactly at slop qualify and lets the later index win a tie.
            if (distance <= nearestDistance) {
                nearest = index
                nearestDistance = distance
            }
        }
        return if (nearest >= 0) nearest else null
    }

    private fun wrapAngle(angle: Double): Double {
        var result = angle
        // Both inputs come from atan2, so the difference lies in (-2π, 2π) and each loop runs at
        // most once.
        while (result > PI) result -= 2 * PI
        while (result <= -PI) result += 2 * PI
        return result
    }
}

private val FULL_TURN_DEG = 360.0
private val ROTATION_STEP_DEG = 0.1
private val FINE_NUDGE_PX = 1.0
private val COARSE_NUDGE_PX = 10.0
private val MIN_SCALE = 0.001
private val MAX_SCALE = 3600.0
private val MIN_ALIGN_DISTANCE_PX_EDGE = 1.0
private val MIN_ALIGN_DISTANCE_PX = MIN_ALIGN_DISTANCE_PX_EDGE
