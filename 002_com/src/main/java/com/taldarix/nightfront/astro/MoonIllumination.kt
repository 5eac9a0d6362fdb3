package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.MoonAvoidanceProfile
import kotlin.math.pow

/**
 * Moon-avoidance values from a [MoonAvoidanceProfile]: a Lorentzian in the
 * lunar age, centred on full moon, optionally relaxed as the moon gets lower.
 */
object MoonIllumination {

    /**
     * The profile's separation for a moon aged [illumination] days at
     * [altitudeDeg] degrees altitude, scaled by a Lorentzian in the lunar age
     * that peaks at full moon (half a synodic month) and has the profile's
     * width; never negative.
     */
    fun moonSkyFraction(model: MoonAvoidanceProfile, illumination: Double, altitudeDeg: Double): Double {
        val (separationDeg, widthDays) = diskStateAt(model, altitudeDeg)
        // The floor keeps the division below finite when the width has shrunk to zero at or below
        // the minimum altitude.
        val widthFraction = (widthDays / 29.53059).coerceAtLeast(1e-6)

        // Example: at age 14.765 days fullness is 0 and the core is the full separation. At age 0
        // with width 2.953 days, widthFraction is 0.1, fullness is 5 and the core is separation /
        // 26.
        val fullness = (0.5 - illumination / 29.53059) / widthFraction

        val core = separationDeg / (1.0 + fullness.pow(2))
        return core.coerceAtLeast(0.0)
    }

    /**
     * The (separation, width) of the profile at [criticalAltitudeDeg]. Below
     * the profile's maximum altitude the separation falls linearly with the
     * relax scale, and the width shrinks with the altitude's position between
     * the minimum and maximum altitudes. A profile with a zero relax scale
     * keeps its own values.
     */
    private fun diskStateAt(model: MoonAvoidanceProfile, criticalAltitudeDeg: Double): Pair<Double, Double> {
        // A zero relax scale also skips the altitude interpolation, so the width is not shrunk
        // either.
        if (model.relaxScale == 0 || criticalAltitudeDeg >= model.maxAltDeg) {
            return Pair(model.separationDeg, model.widthDays)
        }
        // The clamp holds the width at zero below the minimum altitude and stops it from growing
        // past its own value.
        val fraction = ((criticalAltitudeDeg - model.minAltDeg) / (model.maxAltDeg - model.minAltDeg)).coerceIn(0.0, 1.0)
        val separationDeg = model.separationDeg + model.relaxScale * (criticalAltitudeDeg - model.maxAltDeg)
        val widthDays = model.widthDays * fraction
        return Pair(separationDeg, widthDays)
    }

}
