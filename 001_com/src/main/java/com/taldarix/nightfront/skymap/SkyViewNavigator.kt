package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.GridPoint
import com.taldarix.nightfront.astro.SkyProjection

/**
 * Pan, recenter and rotate math for the sky view. Takes a current pose and the
 * projection and returns a new pose.
 */
object SkyViewNavigator {
    /** Recenters the pose on the sky point under pixel ([x], [y]). */
    fun recenterOn(pose: FramePose, projection: SkyProjection, x: Double, y: Double): FramePose {
        // A pixel the projection can't map leaves the pose unchanged.
        val point = projection.unproject(x, y) ?: return pose
        return pose.withPoint(point)
    }

    /**
     * Moves the center by a pixel offset ([dx], [dy]) in the projection's
     * pixel frame. Returns the pose unchanged when the projection can't map
     * the center or the target.
     */
    fun panByOffset(pose: FramePose, projection: SkyProjection, dx: Double, dy: Double): FramePose {
        // The offset is in projected pixels around the center, so the angular shift depends on the
        // projection's scale.
        val center = projection.project(pose.raDeg, pose.decDeg) ?: return pose
        val target = projection.unproject(center.x + dx, center.y + dy) ?: return pose
        return pose.withPoint(target)
    }

    /** Pans by whole pixel steps. [fine]
     * multiplies the step by 10. */
    fun panByStep(pose: FramePose, projection: SkyProjection, rightSteps: Int, downSteps: Int, fine: Boolean): FramePose {
        // fine makes steps ten times larger: 2 right steps move 20 pixels.
        val factor = if (fine) 10.0 else 1.0
        return panByOffset(pose, projection, rightSteps * factor, downSteps * factor)
    }

    // MARK: Rotation (position angle)

    /** Rotates the frame by the angle between the bearings from the view
     * center to [anchor] and to [dragged]. */
    fun rotateToAlign(
        pose: FramePose,
        projection: SkyProjection,
        anchor: GridPoint,
        dragged: GridPoint,
    ): FramePose {
        val center = projection.project(pose.raDeg, pose.decDeg) ?: return pose
        val a0 = Math.hypot(anchor.x - center.x, anchor.y - center.y)
        val a1 = Math.hypot(dragged.x - center.x, dragged.y - center.y)
        // Ignore a drag that lands on/near the center — the bearing is undefined there.
        if (!(a0 > 1.0 && a1 > 1.0)) return pose
        // y is negated because pixel y grows downward, so bearings are measured counter-clockwise
        // with y up.
        val before = Math.atan2(-(anchor.y - center.y), anchor.x - center.x)
        val after = Math.atan2(-(dragged.y - center.y), dragged.x - center.x)
        // Normalizing takes the shorter turn. Bearings of 170° and -170° give +20°, not -340°.
        return rotateBy(pose, Math.toDegrees(normalizeAngle(after - before)))
    }

    /** Rotates the frame by [deltaDegrees] (adds to the position angle), wrapped
     * to a non-negative value. No-op on a non-finite delta. */
    fun rotateBy(pose: FramePose, deltaDegrees: Double): FramePose {
        if (!deltaDegrees.isFinite()) return pose
        var pa = (pose.paDeg + deltaDegrees) % 360.0
        // Wrap a negative remainder into [0, 360)
        if (pa != 0.0 && Math.signum(pa) != Math.signum(360.0)) {
            pa += 360.0
        }
        return pose.copy(paDeg = pa)
    }

    /**
     * Steps the rotation one notch clockwise (or counter-): a whole degree
     * when [fine] is set, a tenth of a degree otherwise.
     */
    fun rotateStep(pose: FramePose, clockwise: Boolean, fine: Boolean): FramePose {
        val magnitude = if (fine) 1.0 else 0.1
        return rotateBy(pose, if (clockwise) magnitude else -magnitude)
    }

    // MARK: Helpers

    private fun normalizeAngle(radians: Double): Double {
        var a = radians
        // The result lies in (-π, π], and exactly -π becomes +π.
        while (a > Math.PI) a -= 2 * Math.PI
        while (a <= -Math.PI) a += 2 * Math.PI
        return a
    }
}
