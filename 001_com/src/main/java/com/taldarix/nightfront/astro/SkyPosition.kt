package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Horizontal-position (altitude/azimuth) calculation.
 */
object SkyPosition {

    /** Returns the hour angle in degrees (0-360) for the given RA at epoch time. */
    fun localHourAngle(rightAscensionDeg: Double, location: Location, epochSeconds: Long): Double {
        val jd = JulianDate.julianDateFromEpoch(epochSeconds)
        val lst = Angles.localSiderealDegrees(jd, location.longitude)
        // Kotlin's % keeps the dividend's sign, so wrapDegrees lifts negatives into 0-360. For
        // example, LST 10° and RA 350° give -340°, which becomes 20°.
        return wrapDegrees(lst - rightAscensionDeg, 360.0)
    }

    /**
     * Returns the hour angle centered at zero (-180 to +180 degrees).
     */
    fun signedHourAngle(rightAscensionDeg: Double, location: Location, epochSeconds: Long): Double {
        val hourAngle = localHourAngle(rightAscensionDeg, location, epochSeconds)
        // Shifting by 180 before wrapping and back after maps 200° to -160° and 90° to 90°.
        return wrapDegrees(hourAngle + 180.0, 360.0) - 180.0
    }

    /**
     * Computes altitude and azimuth for the given RA/Dec, site location, and epoch time.
     */
    fun position(
        rightAscensionDeg: Double,
        declinationDeg: Double,
        location: Location,
        epochSeconds: Long,
    ): AltAzimuth {
        val hourAngle = Math.toRadians(localHourAngle(rightAscensionDeg, location, epochSeconds))
        val dec = Math.toRadians(declinationDeg)
        val lat = Math.toRadians(location.latitude)

        val sinAlt = sin(dec) * sin(lat) + cos(dec) * cos(lat) * cos(hourAngle)
        // Rounding can push sinAlt slightly past ±1. Clamping stops asin from returning NaN.
        val altitude = asin(sinAlt.coerceIn(-1.0, 1.0))

        // The denominator is zero at altitude ±90° or latitude ±90°. An infinite quotient is then
        // clamped to ±1 on the next line.
        val cosAz = (sin(dec) - sin(altitude) * sin(lat)) / (cos(altitude) * cos(lat))
        val base = acos(cosAz.coerceIn(-1.0, 1.0))
        // acos only spans 0 to π. A positive sin(hourAngle) puts the target west of the meridian,
        // so its azimuth is mirrored into π to 2π.
        val azimuth = if (sin(hourAngle) > 0) 2.0 * PI - base else base

        return AltAzimuth(
            altitude = Math.toDegrees(altitude),
            azimuth = Math.toDegrees(azimuth),
        )
    }

    /** Convenience wrapper returning the altitude in degrees. */
    fun altitude(
        rightAscensionDeg: Double,
        declinationDeg: Double,
        location: Location,
        epochSeconds: Long,
    ): Double = position(rightAscensionDeg, declinationDeg, location, epochSeconds).altitude

    private fun wrapDegrees(value: Double, period: Double): Double {
        val mod = value % period
        return if (mod < 0) mod + period else mod
    }
}
