package com.taldarix.nightfront.ui

import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.transit.PlanetElements

/**
 * Resolves the motion frame of planet elements.
 */
object ElementsResolver {
    /**
     * The target's motion frame when it is valid and the target lies within 1 arcsec of the
     * given position, otherwise null.
     */
    fun findCloseApproach(
        target: PlanetElements?,
        planetRaDeg: Double,
        planetDecDeg: Double,
    ): StellarMotion? {
        val motion = target?.motionFrame ?: return null
        if (!motion.isValid) return null
        // The separation is in degrees. For example, 0.0002° × 3600 = 0.72 arcsec, which passes.
        val separationArcsec =
            angularSeparation(target.raDeg, target.decDeg, planetRaDeg, planetDecDeg) * 3600.0
        // The bound is inclusive: exactly 1.0 arcsec still returns the motion.
        return motion.takeIf { separationArcsec <= 1.0 }
    }
}
