package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Shared pure pose math: moving, stepping and rotating a frame pose against a [SkyView].
 */
internal object PoseMath {

    /**
     * Move [pose]'s centre by the screen-pixel offset [dx]/[dy] from where [view] projects it.
     * Returns [pose] unchanged when the centre can't be projected or the target can't be unprojected.
     */
    fun snapToOffset(pose: FramePose, view: SkyView, dx: Double, dy: Double): FramePose {
        // Offsets are added in screen pixels and then unprojected, so the sky distance per pixel
        // depends on the view's projection at that spot.
        val at = view.project(pose.raDeg, pose.decDeg) ?: return pose
        val to = view.unproject(at.x + dx, at.y + dy) ?: return pose
        return pose.withPosition(to)
    }

    /** Move [pose]'s centre to the pixel [x],[y]. */
    fun snapTo(pose: FramePose, view: SkyView, x: Double, y: Double): FramePose {
        val to = view.unproject(x, y) ?: return pose
        return pose.withPosition(to)
    }

    /**
     * Step [pose] by [cellX]/[cellY] screen pixels, ten times as far when [coarse].
     */
    fun stepByCells(pose: FramePose, view: SkyView, cellX: Int, cellY: Int, coarse: Boolean): FramePose {
        // A coarse step of cellX = -1 moves 10 px left.
        val scale = if (coarse) 10.0 else 1.0
        return snapToOffset(pose, view, cellX * scale, cellY * scale)
    }

    /**
     * Set the rotation to an absolute position angle ([deg]), rounded to 0.01° and kept in
     * [0, 360). A non-finite [deg] leaves the pose unchanged.
     */
    fun setRotation(pose: FramePose, deg: Double): FramePose {
        if (!deg.isFinite()) return pose
        // Round before wrapping, so 359.996 rounds to 360.0 and then wraps to 0.0, keeping the
        // result below 360.
        val rounded = kotlin.math.round(deg * 100.0) / 100.0
        return pose.copy(paDeg = rounded.mod(360.0))
    }

    /**
     * Step the rotation by 1° when [coarse], else by 0.1°; [positive] picks the direction.
     */
    fun rotateStep(pose: FramePose, positive: Boolean, coarse: Boolean): FramePose {
        val step = if (coarse) 1.0 else 0.1
        return rotateBy(pose, if (positive) step else -step)
    }

    /** Rotate by [deg], wrapped into [0, 360). */
    fun rotateBy(pose: FramePose, deg: Double): FramePose {
        // Infinity or NaN would make mod yield NaN, which would then be stored in paDeg.
        if (!deg.isFinite()) return pose
        return pose.copy(paDeg = (pose.paDeg + deg).mod(360.0))
    }

    /**
     * Rotate so a reference point at screen [first] lines up with [second], about the frame centre.
     * The angular difference of the two rays through the centre is applied to the position angle.
     * With [snap] on, the result snaps to a nearby right angle. Unless both points lie more than
     * 1 px from the centre, the pose is returned unchanged.
     */
    fun alignToPoints(pose: FramePose, view: SkyView, first: ScreenPoint, second: ScreenPoint, snap: Boolean): FramePose {
        val centre = view.project(pose.raDeg, pose.decDeg) ?: return pose
        // Within 1 px of the centre a ray's direction is unstable, and atan2(0, 0) gives 0.
        if (!(hypot(first.x - centre.x, first.y - centre.y) > 1.0 && hypot(second.x - centre.x, second.y - centre.y) > 1.0)) {
            return pose
        }
        // y is negated so the angle is measured with y pointing up, as atan2 expects.
        val start = atan2(-(first.y - centre.y), first.x - centre.x)
        val target = atan2(-(second.y - centre.y), second.x - centre.x)
        // Wrapping takes the shorter turn, so going from 170° to -170° rotates by +20°, not -340°.
        val rotated = rotateBy(pose, Math.toDegrees(wrapRadians(target - start)))
        return if (snap) rotated.copy(paDeg = snapRightAngle(rotated.paDeg)) else rotated
    }

    /**
     * Snap an angle to the nearest multiple of 90° (kept in [0, 360)) when it is within 1.5° of it,
     * else return it unchanged.
     */
    fun snapRightAngle(deg: Double): Double {
        if (!deg.isFinite()) return deg
        val nearest = kotlin.math.round(deg / 90.0) * 90.0
        // A nearby 360 or -90 is wrapped, so 359.2 snaps to 0.0.
        return if (abs(deg - nearest) <= 1.5) nearest.mod(360.0) else deg
    }

    /** Wraps an angle into (-π, π]. */
    private fun wrapRadians(radians: Double): Double {
        var r = radians
        while (r > PI) r -= 2 * PI
        while (r <= -PI) r += 2 * PI
        return r
    }
}
