package com.taldarix.nightfront.model

import com.taldarix.nightfront.astro.CoordinateMath
import kotlin.math.sign

/** A position held at [separationArcsec] from a [base] track, at [angleFromTailDeg]
 *  added to the base's own angle. */
data class TailOffsetTrack(
    val base: OrbitalTrack,
    val separationArcsec: Double,
    val angleFromTailDeg: Double
) : MotionModel {
    override fun stateAt(time: Long): SkyPosition {
        val nucleus = base.stateAt(time)
        return CoordinateMath.offsetPosition(nucleus.raDeg, nucleus.decDeg, separationArcsec, angleAt(time))
    }

    /** Offset angle normalized to [0, 360). */
    fun angleAt(time: Long): Double {
        val raw = base.angleAt(time) + angleFromTailDeg
        val wrapped = raw % 360.0
        // Kotlin's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 gives 330.
        val final = if (wrapped != 0.0 && wrapped.sign != 360.0.sign) wrapped + 360.0 else wrapped
        // A tiny negative remainder such as -1e-14 plus 360 rounds to exactly 360.
        return if (final >= 360.0) 0.0 else final
    }
}
