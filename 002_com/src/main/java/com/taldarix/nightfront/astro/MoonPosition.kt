package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Low-precision lunar ephemeris, using the largest terms of the lunar
 * periodic series for longitude and latitude (Meeus, *Astronomical
 * Algorithms*, chapter 47).
 */
object MoonPosition {

    /**
     * The Moon's position for the date [julianDay], as (ecliptic longitude,
     * ecliptic latitude) in degrees.
     */
    private fun eclipticPosition(julianDay: Double): Pair<Double, Double> {
        val t = JulianDate.julianCenturies(julianDay)

        // Fundamental arguments, degrees.
        val l0 = positiveModulo(218.3164477 + 481267.88123421 * t, 360.0) // mean longitude
        // Each argument is reduced modulo 360 before the radian conversion, which keeps the sine
        // arguments small over large t.
        val d = positiveModulo(297.8501921 + 445267.1114034 * t, 360.0) // mean elongation
        val m = positiveModulo(357.5291092 + 35999.0502909 * t, 360.0) // sun's mean anomaly
        val mm = positiveModulo(134.9633964 + 477198.8675055 * t, 360.0) // moon's mean anomaly
        val f = positiveModulo(93.272095 + 483202.0175233 * t, 360.0) // argument of latitude

        val dRad = Math.toRadians(d)
        val mRad = Math.toRadians(m)
        val mmRad = Math.toRadians(mm)
        val fRad = Math.toRadians(f)

        // Longitude terms, units of 1e-6 degree.
        var sumLongitude = 0.0
        // Coefficients are in 1e-6 degree; the sum is scaled to degrees when the longitude is
        // formed.
        sumLongitude += 6288774 * sin(mmRad)
        sumLongitude += 1274027 * sin(2 * dRad - mmRad)
        sumLongitude += 658314 * sin(2 * dRad)
        sumLongitude += 213618 * sin(2 * mmRad)
        sumLongitude += -185116 * sin(mRad)
        sumLongitude += -114332 * sin(2 * fRad)
        sumLongitude += 58793 * sin(2 * dRad - 2 * mmRad)
        sumLongitude += 57066 * sin(2 * dRad - mRad - mmRad)
        sumLongitude += 53322 * sin(2 * dRad + mmRad)
        sumLongitude += 45758 * sin(2 * dRad - mRad)

        // Latitude terms, units of 1e-6 degree.
        var sumLatitude = 0.0
        sumLatitude += 5128122 * sin(fRad)
        sumLatitude += 280602 * sin(mmRad + fRad)
        sumLatitude += 277693 * sin(mmRad - fRad)
        sumLatitude += 173237 * sin(2 * dRad - fRad)
        sumLatitude += 55413 * sin(2 * dRad - mmRad + fRad)
        sumLatitude += 46271 * sin(2 * dRad - mmRad - fRad)
        sumLatitude += 32573 * sin(2 * dRad + fRad)

        val longitude = positiveModulo(l0 + sumLongitude / 1_000_000, 360.0)
        // The latitude is not reduced: its terms bound it by their coefficient sum, just under 6
        // degrees.
        val latitude = sumLatitude / 1_000_000

        return longitude to latitude
    }

    /**
     * Converts ecliptic (longitude, latitude) in degrees to equatorial (RA, Dec)
     * in degrees using the mean obliquity of the ecliptic.
     */
    private fun eclipticToEquatorial(lon: Double, lat: Double, julianDay: Double): Pair<Double, Double> {
        val t = JulianDate.julianCenturies(julianDay)

        // Mean obliquity
        val epsilon = Math.toRadians(23.4392911 - 0.013004167 * t)

        val lonRad = Math.toRadians(lon)
        val latRad = Math.toRadians(lat)

        // The clamp keeps asin defined when rounding pushes the argument a hair past ±1.
        val dec = asin((sin(latRad) * cos(epsilon) + cos(latRad) * sin(epsilon) * sin(lonRad)).coerceIn(-1.0, 1.0))
        // atan2 keeps the quadrant of the right ascension, and the modulo maps it into [0, 360).
        val ra = positiveModulo(Math.toDegrees(atan2(sin(lonRad) * cos(epsilon) - tan(latRad) * sin(epsilon), cos(lonRad))), 360.0)

        return ra to Math.toDegrees(dec)
    }

    /**
     * The Moon's equatorial position for the instant [epochSecond], as
     * (RA, Dec) in degrees.
     */
    fun equatorialPosition(epochSecond: Long): Pair<Double, Double> {
        val julianDay = JulianDate.julianDay(epochSecond)
        val (lon, lat) = eclipticPosition(julianDay)
        return eclipticToEquatorial(lon, lat, julianDay)
    }

    /**
     * The Moon's illuminated fraction for the instant [epochSecond] (0.0 new,
     * 1.0 full), as `(1 + cos i) / 2` with i the geocentric phase angle.
     */
    fun illuminatedFraction(epochSecond: Long): Double {
        val julianDay = JulianDate.julianDay(epochSecond)
        val t = JulianDate.julianCenturies(julianDay)
        // These are the same fundamental arguments as in eclipticPosition, recomputed here from
        // the same polynomials.
        val d = Math.toRadians(positiveModulo(297.8501921 + 445267.1114034 * t, 360.0))
        val m = Math.toRadians(positiveModulo(357.5291092 + 35999.0502909 * t, 360.0))
        val mm = Math.toRadians(positiveModulo(134.9633964 + 477198.8675055 * t, 360.0))

        // The geocentric phase angle, degrees.
        val phaseAngleDeg = 180.0 - Math.toDegrees(d) - 6.289 * sin(mm) + 2.100 * sin(m) - 1.274 * sin(2 * d - mm) - 0.658 * sin(2 * d) - 0.214 * sin(2 * mm) - 0.110 * sin(d)

        // Phase angle 180° gives 0 (new) and 0° gives 1 (full).
        return (1.0 + cos(Math.toRadians(phaseAngleDeg))) / 2.0
    }

    /**
     * Angular distance in degrees between the Moon and a target at equatorial
     * coordinates ([raDeg], [decDeg]) at the instant [epochSecond], via the
     * spherical law of cosines.
     */
    fun angularDistance(raDeg: Double, decDeg: Double, epochSecond: Long): Double {
        val (moonRa, moonDec) = equatorialPosition(epochSecond)

        val raR = Math.toRadians(raDeg)
        val decR = Math.toRadians(decDeg)
        val moonRaR = Math.toRadians(moonRa)
        val moonDecR = Math.toRadians(moonDec)

        // The clamp keeps acos defined for positions that coincide or are opposite, where rounding
        // can leave ±1 slightly exceeded.
        return Math.toDegrees(acos((sin(decR) * sin(moonDecR) + cos(decR) * cos(moonDecR)
                * cos(raR - moonRaR)).coerceIn(-1.0, 1.0)))
    }

    /**
     * The Moon's age in days since new, in [0, synodic month), counted from a
     * reference new moon with the mean synodic month.
     */
    fun lunarAge(epochSecond: Long): Double {
        val julianDay = JulianDate.julianDay(epochSecond)
        val newMoonJulianDay = 2451549.729
        val synodicMonthDays = 29.53059
        // Kotlin's % keeps the dividend's sign, so the remainder is shifted by one month and
        // reduced again. Example: one day before the reference new moon gives -1, then 28.53059.
        return ((julianDay - newMoonJulianDay) % synodicMonthDays + synodicMonthDays) % synodicMonthDays
    }

    /** The Moon's computed altitude above the horizon for the instant [epochSecond] from [location]. */
    fun altitudeAt(location: Location, epochSecond: Long): Double {
        val (ra, dec) = equatorialPosition(epochSecond)
        return HorizonCalculator.altitudeOf(ra, dec, location, epochSecond)
    }

    /**
     * A simple moonlight contribution to the sky background: the moon's
     * illumination, scaled by its altitude (0 at the horizon, 1 at the zenith)
     * and by how close the point is to the moon, clamped to 0..1. 0 once the
     * moon is more than 5° below the horizon.
     *
     * @param moonIllumination the moon's illuminated fraction, 0..1
     * @param moonAltitudeDeg the moon's altitude, degrees
     * @param angularDistanceDeg the angular distance from the moon, degrees
     */
    fun moonlightContribution(
        moonIllumination: Double,
        moonAltitudeDeg: Double,
        angularDistanceDeg: Double
    ): Double {
        // Between -5° and the horizon the altitude is clamped to 0 below, so the result is 0 there
        // as well.
        if (moonAltitudeDeg <= -5.0) return 0.0
        val activeFraction = (moonAltitudeDeg.coerceAtLeast(0.0) / 90.0).coerceIn(0.0, 1.0)
        // The proximity factor is 1 at the moon, 0.25 at 90° from it and 0 opposite it.
        return (moonIllumination * activeFraction * ((1.0 + cos(Math.toRadians(angularDistanceDeg))) / 2.0).pow(2.0)).coerceIn(0.0, 1.0)
    }

    /** [value] modulo [modulus], shifted into [0, modulus). */
    private fun positiveModulo(value: Double, modulus: Double): Double {
        // Kotlin's % on doubles keeps the dividend's sign, hence the shift for negative
        // remainders.
        val remainder = value % modulus
        return if (remainder < 0.0) remainder + modulus else remainder
    }

}
