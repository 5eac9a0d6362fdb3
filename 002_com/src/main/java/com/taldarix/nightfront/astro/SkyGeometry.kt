package com.taldarix.nightfront.astro

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geometry helpers: fitting a catalog rectangle to plot points, and carrying sky points from the
 * frame at one centre to the frame at another on the unit sphere.
 */
internal object SkyGeometry {

    /**
     * Fit the catalog rectangle to [unitPoints] about the plot centre.
     *
     * First both spans are scaled by the same factor. If the best factor fits within [tolerance],
     * the remaining fraction is returned as [CatalogEntry.Offset.Fixed]. Otherwise, when both
     * centre coordinates are given, both spans are shrunk by the same amount. If that fits, the
     * amount is returned in catalog size units as [CatalogEntry.Offset.PixelOffset].
     *
     * `null` when the catalog bounds are invalid, there are no points, or neither shape fits.
     */
    fun solveLimit(
        unitPoints: List<Pair<Double, Double>>,
        plotCenterXi: Double?,
        plotCenterEta: Double?,
        catalog: CatalogEntry.Bounds,
        tolerance: Double = 0.001388888888888889,
    ): CatalogEntry.Offset? {
        // Both options need at least one point and valid bounds, so either failing gives null
        // straight away.
        if (!catalog.isValid || unitPoints.isEmpty()) return null

        // Catalog size in degrees, e.g. 36 arcsec gives 0.01.
        val sRect = catalog.sizeArcsec / 3600.0
        val xSpan = catalog.widthDeg
        val ySpan = catalog.heightDeg
        // Option 1 runs without a plot centre, with 0.0 standing in for a missing one.
        val xi0 = plotCenterXi ?: 0.0
        val eta0 = plotCenterEta ?: 0.0

        /** Oversize of an equal scale: width = scale * xSpan. */
        fun equalOversize(scale: Double): Double = maxDistance(
            unitPoints, xi0, eta0, scale * xSpan, scale * ySpan,
        )

        // Option 1: scale width and height by the same factor about the plot centre.
        val scale = goldenSectionMin(::equalOversize, 1e-9, 1.0)
        // Re-checked at the returned scale, since the search gives an interval midpoint rather
        // than a tested point. A scale of 0.8 returns Fixed(0.2).
        if (maxDistance(unitPoints, xi0, eta0, xSpan * scale, ySpan * scale) <= tolerance) {
            return CatalogEntry.Offset.Fixed(1.0 - scale)
        }

        // Option 2: only with a known plot centre, shrink both spans by the same amount `s`.
        if (plotCenterXi != null && plotCenterEta != null) {
            fun flushOversize(s: Double): Double = maxDistance(
                unitPoints, xi0, eta0, xSpan - s, ySpan - s,
            )
            // The upper bound keeps the shorter span at least sRect long. For spans of 2.0 and 1.5
            // with sRect 0.01, the search runs over [0, 1.49].
            val sOpt = goldenSectionMin(
                ::flushOversize,
                0.0,
                minOf(xSpan, ySpan) - sRect,
            )
            if (maxDistance(unitPoints, xi0, eta0, xSpan - sOpt, ySpan - sOpt) <= tolerance) {
                // A shrink of 0.05 degrees with sRect 0.01 returns PixelOffset(5.0).
                return CatalogEntry.Offset.PixelOffset(sOpt / sRect)
            }
        }

        // Neither shape fits within tolerance.
        return null
    }

    /**
     * Golden-section search for the minimum of [function] on `[lo, hi]`; returns [lo] when the
     * interval is empty.
     */
    private fun goldenSectionMin(function: (Double) -> Double, lo: Double, hi: Double): Double {
        // An empty or reversed interval is never searched.
        if (hi <= lo) return lo
        // 1/phi. Each step keeps 0.618 of the interval and reuses one of the two previous
        // evaluations.
        val invPhi = 0.6180339887498949
        var lower = lo
        var upper = hi
        var x1 = upper - invPhi * (upper - lower)
        var x2 = lower + invPhi * (upper - lower)
        var v1 = function(x1)
        var v2 = function(x2)
        repeat(200) {
            // Stops once the interval has collapsed. The 200-step cap only ends very wide
            // searches.
            if (upper - lower <= 1e-15) return (lower + upper) / 2.0
            // The minimum lies in [lower, x2], and the old x1 becomes the new x2.
            if (v1 <= v2) {
                upper = x2
                x2 = x1
                v2 = v1
                x1 = upper - invPhi * (upper - lower)
                v1 = function(x1)
            } else {
                lower = x1
                x1 = x2
                v1 = v2
                x2 = lower + invPhi * (upper - lower)
                v2 = function(x2)
            }
        }
        return (lower + upper) / 2.0
    }

    /**
     * Carry every point of [points] from the frame at [center] to the frame at [target], turning
     * its East/North components by [angleDegrees]. [angleDegrees] defaults to 0.
     */
    fun rotateAbout(
        points: List<SkyPoint>,
        center: SkyPoint,
        target: SkyPoint,
        angleDegrees: Double = 0.0,
    ): List<SkyPoint> {
        val basis = basisVectors(center)
        val targetBasis = basisVectors(target)
        val cos = cos(Math.toRadians(angleDegrees))
        val sin = sin(Math.toRadians(angleDegrees))
        return points.map { point ->
            val vector = toUnitVector(point)
            // Components of the point in the frame at center: along the centre vector, East and
            // North.
            val inPlane = dot(vector, basis[0])
            val eastComponent = dot(vector, basis[1])
            val northComponent = dot(vector, basis[2])
            // Turns the East/North pair by the angle. At 0 degrees both are unchanged.
            val north = northComponent * cos - eastComponent * sin
            val east = northComponent * sin + eastComponent * cos
            // Rebuilt from the target basis, so center itself maps exactly onto target.
            toRaDec(
                DoubleArray(3) { axis ->
                    inPlane * targetBasis[0][axis] + east * targetBasis[1][axis] + north * targetBasis[2][axis]
                },
            )
        }
    }

    /** Orthonormal basis at [point]: the unit vector to it, East, and North. */
    private fun basisVectors(point: SkyPoint): Array<DoubleArray> {
        val ra = Math.toRadians(point.raDeg)
        val decl = Math.toRadians(point.decDeg)
        val inPlane = doubleArrayOf(cos(decl) * cos(ra), cos(decl) * sin(ra), sin(decl))
        val east = doubleArrayOf(-sin(ra), cos(ra), 0.0)
        val north = doubleArrayOf(-sin(decl) * cos(ra), -sin(decl) * sin(ra), cos(decl))
        return arrayOf(inPlane, east, north)
    }

    private fun toUnitVector(point: SkyPoint): DoubleArray {
        val ra = Math.toRadians(point.raDeg)
        val decl = Math.toRadians(point.decDeg)
        return doubleArrayOf(cos(decl) * cos(ra), cos(decl) * sin(ra), sin(decl))
    }

    private fun dot(a: DoubleArray, b: DoubleArray): Double = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    private fun toRaDec(vector: DoubleArray): SkyPoint {
        // Normalised so rounding in the rebuilt vector cannot push Dec outside asin's range.
        val magnitude = sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2])
        val decl = Math.toDegrees(atan2(vector[2] / magnitude, hypot(vector[0], vector[1]) / magnitude))
        var ra = Math.toDegrees(atan2(vector[1], vector[0]))
        // RA ends up in [0, 360).
        if (ra < 0.0) ra += 360.0
        if (ra >= 360.0) ra -= 360.0
        // Clamped against rounding just past the poles.
        return SkyPoint(ra, decl.coerceIn(-90.0, 90.0))
    }

    private fun maxDistance(
        points: List<Pair<Double, Double>>,
        centerXi: Double,
        centerEta: Double,
        xiLen: Double,
        etaLen: Double,
    ): Double {
        var worst = 0.0
        for ((x, y) in points) {
            // Each coordinate is scaled by span minus centre. For x = 1, xiLen = 2, centerXi =
            // 0.5, that component is 1.5.
            val d = hypot(x * xiLen - x * centerXi, y * etaLen - y * centerEta)
            if (d > worst) worst = d
        }
        return worst
    }
}
