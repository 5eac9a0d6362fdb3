package com.taldarix.nightfront.ephemeris

import kotlin.math.pow

/**
 * A comet's osculating heliocentric orbit at an epoch. Lengths are astronomical
 * units, angles degrees, times Julian Date TDB.
 */
class OrbitalElements(
    val epochJdTdb: Double,
    /** Perihelion distance q = a(1 − e). */
    val perihelionAu: Double,
    val eccentricity: Double,
    val inclinationDeg: Double,
    /** Longitude of the ascending node Ω. */
    val ascendingNodeDeg: Double,
    /** Argument of perihelion ω. */
    val argPerihelionDeg: Double,
    /** Time of perihelion passage T_p, Julian Date TDB. */
    val perihelionJdTdb: Double,
) {
    enum class OrbitType { ELLIPSE, PARABOLA, HYPERBOLA }

    init {
        // Both bounds also reject NaN, since NaN fails every comparison. A positive q keeps q^1.5
        // in the propagator real and nonzero.
        require(perihelionAu.isFinite() && perihelionAu > 0.0) { "perihelion distance must be positive: $perihelionAu" }
        require(eccentricity.isFinite() && eccentricity >= 0.0) { "eccentricity must be >= 0: $eccentricity" }
        require(epochJdTdb.isFinite() && perihelionJdTdb.isFinite()) { "non-finite epoch or perihelion time" }
    }

    /** The conic section, classed by eccentricity with a ±1e-9 parabolic margin. */
    val orbitType: OrbitType
        get() = when {
            // Because of the 1e-9 margin, an ellipse always has 1 − e > 1e-9, so q / (1 − e) stays
            // finite.
            eccentricity < 1.0 - 1e-9 -> OrbitType.ELLIPSE
            eccentricity > 1.0 + 1e-9 -> OrbitType.HYPERBOLA
            else -> OrbitType.PARABOLA
        }

    /**
     * Derive a perihelion epoch from a mean anomaly at an epoch: `M` at the epoch
     * advances linearly at the elliptic mean motion `n = k / a^1.5` (rad/day), so
     * the perihelion passage is `T_p = epoch − M / n`, and the perihelion distance
     * is `q = a (1 − e)`.
     */
    companion object {
        fun fromMeanAnomaly(
            epochJdTdb: Double,
            semiMajorAxisAu: Double,
            eccentricity: Double,
            inclinationDeg: Double,
            ascendingNodeDeg: Double,
            argPerihelionDeg: Double,
            meanAnomalyDeg: Double,
        ): OrbitalElements {
            // e = 1 would give q = a(1 − e) = 0, which the constructor rejects.
            require(eccentricity in 0.0..<1.0) { "fromMeanAnomaly needs an ellipse, e = $eccentricity" }
            require(semiMajorAxisAu > 0.0) { "semi-major axis must be positive: $semiMajorAxisAu" }
            // For a = 1 AU, n = 0.01720209895 rad/day, a period 2π/n ≈ 365.26 days.
            val meanMotion = 0.01720209895 / semiMajorAxisAu.pow(1.5) // rad/day
            // M is not normalised. For example, M = 90° at a = 1 gives T_p = epoch − 91.31 days.
            val perihelionTime = epochJdTdb - Math.toRadians(meanAnomalyDeg) / meanMotion
            return OrbitalElements(
                epochJdTdb = epochJdTdb,
                perihelionAu = semiMajorAxisAu * (1.0 - eccentricity),
                eccentricity = eccentricity,
                inclinationDeg = inclinationDeg,
                ascendingNodeDeg = ascendingNodeDeg,
                argPerihelionDeg = argPerihelionDeg,
                perihelionJdTdb = perihelionTime,
            )
        }
    }
}
