package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.SkyPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle geometry on the celestial sphere; angles in degrees, position angles east of north. */
object CoordinateMath {
    /** The angular distance between two positions. */
    fun separationDeg(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
        val d1 = Math.toRadians(dec1)
        val d2 = Math.toRadians(dec2)
        val h = sin((d2 - d1) / 2).let { it * it } + cos(d1) * cos(d2) * sin(Math.toRadians(ra2 - ra1) / 2).let { it * it }
        return Math.toDegrees(2 * asin(sqrt(h.coerceIn(0.0, 1.0))))
    }

    /** The position angle of the second position seen from the first, in [0, 360). */
    fun positionAngleDeg(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
        val dRa = Math.toRadians(ra2 - ra1)
        val d1 = Math.toRadians(dec1)
        val d2 = Math.toRadians(dec2)
        val y = sin(dRa) * cos(d2)
        val x = cos(d1) * sin(d2) - sin(d1) * cos(d2) * cos(dRa)
        return Math.toDegrees(atan2(y, x)).mod(360.0)
    }

    fun positionAngle(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double =
        positionAngleDeg(ra1, dec1, ra2, dec2)

    /** The position [separationArcsec] away from (ra, dec) along [positionAngleDeg]. */
    fun offsetPosition(raDeg: Double, decDeg: Double, separationArcsec: Double, positionAngleDeg: Double): SkyPosition {
        val d = Math.toRadians(separationArcsec / 3600.0)
        val pa = Math.toRadians(positionAngleDeg)
        val dec1 = Math.toRadians(decDeg)
        val dec2 = asin((sin(dec1) * cos(d) + cos(dec1) * sin(d) * cos(pa)).coerceIn(-1.0, 1.0))
        val dRa = atan2(sin(pa) * sin(d) * cos(dec1), cos(d) - sin(dec1) * sin(dec2))
        return SkyPosition((raDeg + Math.toDegrees(dRa)).mod(360.0), Math.toDegrees(dec2))
    }

    fun offsetByDistance(raDeg: Double, decDeg: Double, separationArcsec: Double, positionAngleDeg: Double): SkyPosition =
        offsetPosition(raDeg, decDeg, separationArcsec, positionAngleDeg)
}

/** The same separation under the name the log analysis calls it by. */
object Spherical {
    fun angularSeparation(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double =
        CoordinateMath.separationDeg(ra1, dec1, ra2, dec2)
}
