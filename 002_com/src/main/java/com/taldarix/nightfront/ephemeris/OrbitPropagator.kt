package com.taldarix.nightfront.ephemeris

import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/** Kepler propagation of an [OrbitalElements] fix. */
object OrbitPropagator {
    /**
     * Heliocentric position (AU) **in the orbital plane**, perifocal coordinates
     * (`+X` toward perihelion, `+Y` 90° ahead along the motion, `Z` ≈ 0), for any
     * conic — ellipse, parabola (Barker's equation), or hyperbola (the perifocal
     * form holds there as well).
     */
    fun positionInOrbitalPlane(orbit: OrbitalElements, jd: Double): Pair<Double, Double> {
        val ecc = orbit.eccentricity
        val q = orbit.perihelionAu
        // This is negative before perihelion, which gives a negative anomaly and y < 0 on the
        // inbound leg.
        val daysSincePeri = jd - orbit.perihelionJdTdb
        return when (orbit.orbitType) {
            OrbitalElements.OrbitType.ELLIPSE -> {
                // orbitType guarantees 1 − e > 1e-9 here.
                val sma = q / (1.0 - ecc)
                // 0.01720209895 is the Gaussian gravitational constant k (rad/day).
                val meanAnomaly = 0.01720209895 * daysSincePeri / sma.pow(1.5)
                val eccentricAnomaly = KeplerSolver.solveElliptic(meanAnomaly, ecc)
                // At E = 0 this gives (a(1 − e), 0) = (q, 0), perihelion on +X.
                Pair(
                    sma * (cos(eccentricAnomaly) - ecc),
                    sma * sqrt(1.0 - ecc * ecc) * sin(eccentricAnomaly),
                )
            }
            OrbitalElements.OrbitType.HYPERBOLA -> {
                // orbitType guarantees e − 1 > 1e-9 here.
                val sma = q / (ecc - 1.0) // a > 0
                val meanAnomaly = 0.01720209895 * daysSincePeri / sma.pow(1.5)
                val hyperbolicAnomaly = KeplerSolver.solveHyperbolic(meanAnomaly, ecc)
                // At H = 0 this gives (a(e − 1), 0) = (q, 0), so all three branches agree at
                // perihelion.
                Pair(
                    sma * (ecc - cosh(hyperbolicAnomaly)),
                    sma * sqrt(ecc * ecc - 1.0) * sinh(hyperbolicAnomaly),
                )
            }
            OrbitalElements.OrbitType.PARABOLA -> {
                // D = tan(ν/2) for the parabola, solved from Barker's equation with
                // W = 3k (t − T_p) / (√2 q^1.5); 0.0516... is 3k.
                val w = 0.051606296850000004 / sqrt(2.0) * daysSincePeri / q.pow(1.5)
                val d = KeplerSolver.solveParabolic(w)
                // At D = 0 (t = T_p) this gives (q, 0). The sign of D follows the sign of the time
                // from perihelion.
                Pair(q * (1.0 - d * d), 2.0 * q * d)
            }
        }
    }

    /** Heliocentric ecliptic position (AU) of the comet. */
    fun eclipticPosition(orbit: OrbitalElements, jd: Double): Vec3 {
        val (xp, yp) = positionInOrbitalPlane(orbit, jd)
        val inc = Math.toRadians(orbit.inclinationDeg)
        val node = Math.toRadians(orbit.ascendingNodeDeg)
        val peri = Math.toRadians(orbit.argPerihelionDeg)
        val snode = sin(node); val cnode = cos(node)
        val speri = sin(peri); val cperi = cos(peri)
        val sinc = sin(inc); val cinc = cos(inc)
        // This is the perifocal-to-ecliptic rotation Rz(Ω)·Rx(i)·Rz(ω). Only its first two columns
        // are used because z = 0 in the orbital plane. With i = Ω = ω = 0 it reduces to the
        // identity.
        val px = (cnode * cperi - snode * speri * cinc) * xp + (-cnode * speri - snode * cperi * cinc) * yp
        val py = (snode * cperi + cnode * speri * cinc) * xp + (-snode * speri + cnode * cperi * cinc) * yp
        val pz = speri * sinc * xp + cperi * sinc * yp
        return Vec3(px, py, pz)
    }

    /** Heliocentric equatorial position (AU): [eclipticPosition] rotated into the equatorial frame. */
    fun equatorialPosition(orbit: OrbitalElements, jd: Double): Vec3 =
        CoordinateTransforms.eclipticToEquatorial(eclipticPosition(orbit, jd))
}
