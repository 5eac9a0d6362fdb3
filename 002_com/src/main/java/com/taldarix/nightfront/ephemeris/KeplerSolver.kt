package com.taldarix.nightfront.ephemeris

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.ranges.coerceIn

/**
 * Solves Kepler's equation for the three conic sections:
 *
 * <pre>
 *   M = E - e sin E       elliptic
 *   M = e sinh F - F      hyperbolic
 *   S = D^3 + 3 D         parabolic
 * </pre>
 *
 * The elliptic and hyperbolic roots are found by Newton steps kept inside a shrinking bracket.
 */
object KeplerSolver {
    /**
     * Returns E in radians within [-pi, pi] for any finite mean anomaly. Revolutions are dropped,
     * not carried into E.
     */
    fun solveElliptic(meanAnomaly: Double, eccentricity: Double): Double {
        require(eccentricity in 0.0..<1.0) { "elliptic Kepler needs 0 <= e < 1, got $eccentricity" }
        val tau = 2.0 * PI
        // Reduce to (-pi, pi].
        var m = meanAnomaly % tau
        // Kotlin's % keeps the dividend's sign, so m starts in (-2pi, 2pi). These shifts bring it
        // into (-pi, pi].
        if (m > PI) {
            m -= tau
        }
        if (m <= -PI) {
            m += tau
        }
        // Solve for |M| and restore the sign: E is odd in M.
        val sign = if (m < 0.0) -1.0 else 1.0
        m = abs(m)
        if (m == 0.0) {
            return 0.0
        }
        var lo = 0.0
        var hi = PI
        // f(E) = E - e sin E - M rises on [0, pi] from -M to pi - M, so [0, pi] always holds the
        // root.
        var x = (m + 0.85 * eccentricity).coerceIn(lo, hi)
        // Capped at 100 passes. Without convergence the last iterate is returned.
        for (iteration in 0 until 100) {
            val residual = x - eccentricity * sin(x) - m
            if (residual > 0.0) {
                hi = x
            } else {
                lo = x
            }
            // Newton step; bisect instead when it leaves the bracket.
            var next = x - residual / (1.0 - eccentricity * cos(x))
            if (!(next > lo && next < hi)) {
                next = 0.5 * (lo + hi)
            }
            // Relative tolerance for large x, absolute 1e-15 when |x| < 1.
            if (abs(next - x) <= 1e-15 * max(1.0, abs(x))) {
                x = next
                break
            }
            x = next
        }
        return sign * x
    }

    fun solveHyperbolic(meanAnomaly: Double, eccentricity: Double): Double {
        require(eccentricity > 1.0) { "hyperbolic Kepler needs e > 1, got $eccentricity" }
        if (meanAnomaly == 0.0) {
            return 0.0
        }
        val sign = if (meanAnomaly < 0.0) -1.0 else 1.0
        val m = abs(meanAnomaly)
        // Double the upper bound until the residual is non-negative, which brackets the root.
        var hi = maxOf(1.0, ln(2.0 * m / eccentricity + 1.8))
        while (eccentricity * sinh(hi) - hi - m < 0.0) {
            hi *= 2.0
        }
        var lo = 0.0
        var x = hi
        for (iteration in 0 until 100) {
            val residual = eccentricity * sinh(x) - x - m
            if (residual > 0.0) {
                hi = x
            } else {
                lo = x
            }
            // Newton step; bisect instead when it leaves the bracket.
            var next = x - residual / (eccentricity * cosh(x) - 1.0)
            if (!(next > lo && next < hi)) {
                next = 0.5 * (lo + hi)
            }
            if (abs(next - x) <= 1e-15 * max(1.0, abs(x))) {
                x = next
                break
            }
            x = next
        }
        return sign * x
    }

    fun solveParabolic(meanAnomaly: Double): Double {
        if (meanAnomaly == 0.0) {
            return 0.0
        }
        // S = D^3 + 3D, with one real root: D = (S/2 + sqrt(S^2/4 + 1))^(1/3) - 1/that.
        val s = abs(meanAnomaly)
        val cube = (s / 2.0 + Math.sqrt(s * s / 4.0 + 1.0)).let { Math.cbrt(it) }
        // Example: S = 4 gives cube = cbrt(2 + sqrt 5) ≈ 1.618 and D ≈ 1.618 - 0.618 = 1, and 1 +
        // 3 = 4.
        val d = cube - 1.0 / cube
        return if (meanAnomaly < 0.0) -d else d
    }
}
