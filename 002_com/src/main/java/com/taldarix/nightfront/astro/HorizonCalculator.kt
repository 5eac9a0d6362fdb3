package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

object HorizonCalculator {
    /** The local sky frame for an observer at an instant. */
    internal fun observerPosition(location: Location, epochSecond: Long): SkyFrame =
        SkyFrame(
            JulianDate.julianDay(epochSecond).let { Angles.localSiderealDegrees(it, location.longitude) },
            location.latitude
        )

    /** The sky direction for the given horizontal coordinates of an observer at an instant. */
    fun directionTo(altitude: Double, azimuth: Double, location: Location, epochSecond: Long): RaDec =
        observerPosition(location, epochSecond).horizontalToRaDec(altitude, azimuth)

    /** A fixed sky direction in horizontal coordinates for an observer at an instant. */
    fun toAltAz(raDegrees: Double, decDegrees: Double, location: Location, epochSecond: Long): AltAzimuth {
        val t = JulianDate.julianDay(epochSecond)
        val localSiderealHourAngle = normalize360(
            Angles.localSiderealDegrees(t, location.longitude) - raDegrees)
        val h = Math.toRadians(localSiderealHourAngle)
        val dec = Math.toRadians(decDegrees)
        val lat = Math.toRadians(location.latitude)

        val sinAlt = sin(dec) * sin(lat) + cos(dec) * cos(lat) * cos(h)
        // Rounding can push the sine just past ±1, where asin and acos return NaN. coerceIn keeps
        // them defined.
        val altitude = asin(sinAlt.coerceIn(-1.0, 1.0))
        // At the zenith or at a pole the divisor is zero and the azimuth is undefined.
        val cosAz = (sin(dec) - sin(altitude) * sin(lat)) / (cos(altitude) * cos(lat))
        var azimuth = acos(cosAz.coerceIn(-1.0, 1.0))
        // acos only gives 0° to 180°, counted from north through east. A positive sin(h) means the
        // object is west of the meridian, so the azimuth is reflected into 180° to 360°.
        if (sin(h) > 0.0) azimuth = 2.0 * PI - azimuth

        return AltAzimuth(Math.toDegrees(altitude), Math.toDegrees(azimuth))
    }

    /** Altitude of an RA/Dec position for an observer at an instant, in degrees. */
    fun altitudeOf(raDegrees: Double, decDegrees: Double, location: Location, epochSecond: Long): Double =
        toAltAz(raDegrees, decDegrees, location, epochSecond).altitude

    /** Hour angle, in degrees in [0°, 360°). */
    fun hourAngle(raDegrees: Double, location: Location, epochSecond: Long): Double {
        val t = JulianDate.julianDay(epochSecond)
        return normalize360(
            Angles.localSiderealDegrees(t, location.longitude) - raDegrees)
    }

    /** Signed hour angle in [-180°, 180°). */
    fun signedHourAngle(raDegrees: Double, location: Location, epochSecond: Long): Double =
        normalize360(hourAngle(raDegrees, location, epochSecond) + 180.0) - 180.0

    /** Remainder of [degrees] modulo 360, shifted into [0, 360). */
    private fun normalize360(degrees: Double): Double {
        val remainder = degrees % 360.0
        // % keeps the sign of its dividend, so -30 % 360 is -30, which is shifted to 330.
        return if (remainder < 0.0) remainder + 360.0 else remainder
    }
}
