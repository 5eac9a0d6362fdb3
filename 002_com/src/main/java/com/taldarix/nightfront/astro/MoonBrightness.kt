package com.taldarix.nightfront.astro

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The moonlight sky-brightness model after Krisciunas & Schaefer, separate
 * from the simpler [MoonPosition.moonlightContribution].
 */
object MoonBrightness {

    /** The Krisciunas-Schaefer airmass X(z) for a zenith distance in degrees. */
    fun airmass(zenithDeg: Double): Double {
        val sinAlt = sin(Math.toRadians(zenithDeg))

        // X is 1 at the zenith and stays finite at the horizon: 1 / sqrt(0.04) = 5 at 90°.
        return (1.0 - 0.96 * sinAlt * sinAlt).pow(-0.5)
    }

    /**
     * The Krisciunas-Schaefer scattering function f(ρ): a Rayleigh term plus
     * a Mie term, with an inverse-square Mie term below 10°. ρ is clamped to
     * 1..180 degrees.
     */
    fun scatteringFunction(rhoDeg: Double): Double {
        // The lower bound of 1° keeps the inverse-square Mie term finite; at 1° it gives 6.2e7.
        val clamped = rhoDeg.coerceIn(1.0, 180.0)
        val cosRho = cos(Math.toRadians(clamped))

        // The first term is the Rayleigh part and the second the Mie part, which switches form at
        // 10°.
        return 10.0.pow(5.36) * (1.06 + cosRho * cosRho) +
            (if (clamped < 10.0) 6.2e7 * clamped.pow(-2.0) else 10.0.pow(6.15 - clamped / 40.0))
    }

    /** The moon's brightness by phase angle in degrees, in model units. */
    fun phaseBrightness(phaseAngleDeg: Double): Double =
        10.0.pow(-0.4 * (3.84 + 0.026 * abs(phaseAngleDeg) + 4e-9 * phaseAngleDeg.pow(4.0)))

    /**
     * Moonlight sky brightness, Krisciunas-Schaefer model:
     *     B = f(ρ) · I(α) · 10^(-0.4k · X(Zm)) · (1 - 10^(-0.4k · X(Z)))
     * 0 when the moon is at or below the horizon.
     *
     * @param phaseAngleDeg the moon's phase angle, degrees.
     * @param angularDistanceDeg the angular distance from the moon, degrees.
     * @param moonZenithDeg the moon's zenith distance, degrees.
     * @param targetZenithDeg the target's zenith distance, degrees (clamped to 0..90).
     * @param schaeferK the atmospheric extinction coefficient k, magnitudes per airmass.
     */
    fun moonlightIntensity(
        phaseAngleDeg: Double,
        angularDistanceDeg: Double,
        moonZenithDeg: Double,
        targetZenithDeg: Double,
        schaeferK: Double = 0.172
    ): Double {
        // A zenith distance of 90° or more means the moon is at or below the horizon.
        if (moonZenithDeg >= 90.0) return 0.0
        val targetZenith = targetZenithDeg.coerceIn(0.0, 90.0)
        // The product is scattering, then lunar brightness, then the moon's light dimmed along its
        // own airmass, then the share scattered along the target's line of sight.
        return scatteringFunction(angularDistanceDeg) * phaseBrightness(phaseAngleDeg) * 10.0.pow(-0.4 * schaeferK * airmass(moonZenithDeg)) * (1.0 - 10.0.pow(-0.4 * schaeferK * airmass(targetZenith)))
    }

    /**
     * The airmass at [zenithDeg] (clamped to 0..90) times the extinction
     * beyond one airmass.
     */
    fun atmosphericExtinction(zenithDeg: Double, schaeferK: Double = 0.172): Double {
        val airmass = airmass(zenithDeg.coerceIn(0.0, 90.0))

        // At the zenith the airmass is 1 and the exponent is 0, so the result is exactly 1.
        return airmass * 10.0.pow(-0.4 * schaeferK * (airmass - 1.0))
    }

    /**
     * Moonlight at a target at [targetAltitudeDeg] from a moon at
     * [moonAltitudeDeg], divided by [atmosphericExtinction] at the target's
     * zenith distance, with the default extinction coefficient.
     */
    fun relativeMoonlight(
        phaseAngleDeg: Double,
        angularDistanceDeg: Double,
        moonAltitudeDeg: Double,
        targetAltitudeDeg: Double
    ): Double {
        val targetZenith = (90.0 - targetAltitudeDeg).coerceIn(0.0, 90.0)

        // The moon's zenith distance is passed unclamped; moonlightIntensity returns 0 for it once
        // it reaches 90°.
        return moonlightIntensity(phaseAngleDeg, angularDistanceDeg, 90.0 - moonAltitudeDeg, targetZenith) / atmosphericExtinction(targetZenith)
    }

    /** The phase angle in degrees for an illuminated fraction f: acos(2f - 1). */
    fun phaseAngleFromFraction(fraction: Double): Double =
        Math.toDegrees(acos((2.0 * fraction - 1.0).coerceIn(-1.0, 1.0)))

    /**
     * Phase angle in degrees from the lunar age in days, linear from 180° at
     * new moon to 0° at full moon and back.
     */
    fun phaseAngleFromAge(moonAgeDays: Double): Double {
        val synodicMonthDays = 29.53059
        // This is the double modulo from lunarAge, so negative or multi-month ages map into one
        // month.
        val age = ((moonAgeDays % synodicMonthDays) + synodicMonthDays) % synodicMonthDays

        // Example: age 0 gives 180°, a quarter month (about 7.38 days) gives 90°, and half a month
        // gives 0°.
        return abs(180.0 - 360.0 * age / synodicMonthDays)
    }

}
