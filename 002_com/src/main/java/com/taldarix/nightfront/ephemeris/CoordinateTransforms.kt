package com.taldarix.nightfront.ephemeris

import com.taldarix.nightfront.astro.Frame
import com.taldarix.nightfront.astro.JulianDate
import com.taldarix.nightfront.model.Location
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rotations between the frames an ephemeris works in.
 *
 * Angles in arcseconds are turned into radians with 4.84813681109536e-6 rad per arcsecond.
 */
object CoordinateTransforms {
    /** Rotate a J2000 ecliptic vector into the J2000 equatorial frame: about the x axis by the J2000 obliquity. */
    fun eclipticToEquatorial(v: Vec3): Vec3 = Matrix3.rotationX(-Math.toRadians(23.439291111111114)).transform(v)

    /** Subtracts a fixed offset of 69.184 s, expressed in days. */
    fun toTerrestrialTime(t: Double): Double = t - 0.0008007407407407408

    /**
     * Precession from the J2000 mean equator to the mean equator and equinox of date:
     * Rz(-z) Ry(theta) Rz(-zeta), with the angles in arcseconds as cubics in Julian centuries.
     */
    fun precessionMatrix(t: Double): Matrix3 {
        val T = JulianDate.julianCenturies(t)
        val z = 2306.2181 * T + 1.09468 * T * T + 0.018203 * T * T * T
        val theta = 2004.3109 * T - 0.42665 * T * T - 0.041833 * T * T * T
        val zeta = 2306.2181 * T + 0.30188 * T * T + 0.017998 * T * T * T
        // Read right to left: Rz(-zeta) acts on a vector first and Rz(-z) last. At T = 1, z ≈
        // 2307.33 arcsec ≈ 0.01119 rad.
        return Matrix3.rotationZ(-(z * 4.84813681109536e-06)).compose(Matrix3.rotationY(theta * 4.84813681109536e-06))
            .compose(Matrix3.rotationZ(-(zeta * 4.84813681109536e-06)))
    }

    /** Mean obliquity of the ecliptic, in degrees. */
    fun meanObliquity(t: Double): Double {
        val T = JulianDate.julianCenturies(t)
        // At T = 0 this is 84381.448 / 3600 = 23.439291 degrees, the obliquity fixed in
        // eclipticToEquatorial.
        return (84381.448 - 46.8150 * T - 0.00059 * T * T + 0.001813 * T * T * T) / 3600.0
    }

    /**
     * Nutation in longitude and obliquity, in arcseconds, from four periodic terms in the Moon's node
     * and the mean longitudes of the Sun and Moon.
     */
    fun nutationAngles(t: Double): Pair<Double, Double> {
        val T = JulianDate.julianCenturies(t)
        val omega = Math.toRadians(125.04452 - 1934.136261 * T)
        val twoLs = Math.toRadians(2.0 * (280.4665 + 36000.7698 * T))
        val twoLm = Math.toRadians(2.0 * (218.3165 + 481267.8813 * T))
        // Amplitudes are in arcseconds, so |dpsi| ≤ 18.96 and |deps| ≤ 9.96.
        val dpsi = -17.2 * sin(omega) - 1.32 * sin(twoLs) - 0.23 * sin(twoLm) + 0.21 * sin(2.0 * omega)
        val deps = 9.2 * cos(omega) + 0.57 * cos(twoLs) + 0.10 * cos(twoLm) - 0.09 * cos(2.0 * omega)
        return dpsi to deps
    }

    /** Nutation from the mean equator of date to the true equator of date. */
    fun nutationMatrix(t: Double): Matrix3 {
        val (dpsi, deps) = nutationAngles(t)
        val eps = Math.toRadians(meanObliquity(t))
        // Right to left, mean equator to ecliptic of date by eps, then dpsi along the ecliptic. It
        // returns to the true equator by eps + deps.
        return Matrix3.rotationX(-(eps + deps * 4.84813681109536e-06)).compose(Matrix3.rotationZ(-dpsi * 4.84813681109536e-06))
            .compose(Matrix3.rotationX(eps))
    }

    /** Greenwich apparent sidereal time, in degrees: mean sidereal time plus the equation of the equinoxes. */
    fun apparentSiderealTime(t: Double): Double {
        val (dpsi, _) = nutationAngles(t)
        val epsilon = Math.toRadians(meanObliquity(t))
        val gmst = Frame.meanSiderealTime(toTerrestrialTime(t))
        // dpsi in degrees times cos eps. It stays under about 18.96 × 0.917 / 3600 ≈ 0.0048
        // degrees.
        val eqEquinox = (dpsi / 3600.0) * cos(epsilon)
        val raw = gmst + eqEquinox
        // % is negative for negative raw, so adding 360 and reducing again gives [0, 360), e.g.
        // -10 becomes 350.
        return ((raw % 360.0) + 360.0) % 360.0
    }

    /** The observer's geocentric position in the J2000 equatorial frame, in AU. */
    fun geocentricObserver(location: Location, t: Double): Vec3 {
        val lat = Math.toRadians(location.latitude)
        val lon = Math.toRadians(location.longitude)
        // WGS84 ellipsoid: first eccentricity squared and equatorial radius in metres.
        val e2 = 0.0066943799901413165
        // Prime-vertical radius of curvature at this latitude. It equals the equatorial radius at
        // latitude 0.
        val n = 6_378_137.0 / sqrt(1.0 - e2 * sin(lat) * sin(lat))
        // Height in metres, added to the radius in every component.
        val h = location.elevationMeters
        val earthFixed = Vec3(
            (n + h) * cos(lat) * cos(lon),
            (n + h) * cos(lat) * sin(lon),
            (n * (1.0 - e2) + h) * sin(lat),
        )
        // Earth-fixed to the true equator of date, then back through nutation and precession to J2000.
        val trueOfDate = Matrix3.rotationZ(-Math.toRadians(apparentSiderealTime(t))).transform(earthFixed)
        // Transposes invert the rotations, undoing nutation first and then precession.
        val meanOfDate = nutationMatrix(t).transpose().transform(trueOfDate)
        // Metres to AU.
        return precessionMatrix(t).transpose().transform(meanOfDate).scale(6.684587122268445e-12)
    }
}
