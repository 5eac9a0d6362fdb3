package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.FieldGeometry
import kotlin.math.hypot

/** Judges a stored tail offset against the frame it is to be shot in. */
object FrameOffsets {
    /** An offset is applied only with a finite separation above 0 and a finite or missing angle. */
    fun isUsable(offset: TailOffsetConfig?): Boolean {
        val separation = offset?.separationArcsec ?: return false
        val angle = offset.angleFromTailDeg ?: 0.0
        return separation.isFinite() && separation > 0.0 && angle.isFinite()
    }

    /** Half the frame's diagonal in arcseconds, or null without a frame. */
    fun halfDiagonalArcsec(frame: FieldGeometry.Frame?): Double? =
        frame?.let { hypot(it.widthArcmin, it.heightArcmin) * 60.0 / 2.0 }
            ?.takeIf { it.isFinite() && it > 0.0 }

    /** Whether the offset puts the head farther from the frame's centre than its corners. */
    fun exceedsHalfDiagonal(offset: TailOffsetConfig, frame: FieldGeometry.Frame?): Boolean {
        val limit = halfDiagonalArcsec(frame) ?: return false
        return (offset.separationArcsec ?: 0.0) > limit
    }
}
