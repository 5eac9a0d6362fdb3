package com.taldarix.nightfront.processing

/**
 * A transit's light curve from AperturePhotometry's table: the host over the summed comparison
 * stars per frame, and that ratio normalized to the points outside the marked transit.
 */
object TransitCurves {

    /** One measured frame: its mid-exposure times, airmass, and the host over the ensemble with its error. */
    data class CurvePoint(
        val jdUtc: Double,
        val bjdTdb: Double,
        val airmass: Double?,
        val relFlux: Double,
        val relError: Double,
    )

    /** A comparison star of the ensemble. */
    data class Star(val name: String)

    /** The raw curve of one AperturePhotometry run, with what was left out of it and why. */
    data class LightCurve(
        val points: List<CurvePoint>,
        /** Frames in the run's table. */
        val images: Int,
        val hostStar: String,
        /** Whether the host is AperturePhotometry's object of interest. */
        val hostIsTarget: Boolean,
        val ensemble: List<Star>,
        /** Stars asked for that the table does not hold. */
        val missing: List<String> = emptyList(),
        /** Comparison stars measured in under 90 % of the frames. */
        val leftOut: List<String> = emptyList(),
        /** Frames dropped, counted by reason. */
        val dropped: Map<String, Int> = emptyMap(),
        val notes: List<String> = emptyList(),
        val photonNoise: String? = null,
    ) {
        val firstBjd: Double get() = points.minOf { it.bjdTdb }
        val lastBjd: Double get() = points.maxOf { it.bjdTdb }
    }

    /** The marked transit, ingress to egress, both inclusive. */
    data class TransitWindow(val ingressBjd: Double, val egressBjd: Double) {
        operator fun contains(bjd: Double): Boolean = bjd >= ingressBjd && bjd <= egressBjd
    }

    /** A point with its flux and error divided by the baseline. */
    data class NormalizedPoint(val point: CurvePoint, val flux: Double, val error: Double)

    data class NormalizedCurve(val points: List<NormalizedPoint>, val mark: TransitWindow)

    /** The baseline points on each side of the marked transit. */
    data class Baseline(val pointsBefore: Int, val pointsAfter: Int)

    sealed class LightCurveOutcome {
        data class Ready(val curve: NormalizedCurve, val baseline: Baseline) : LightCurveOutcome()
        data class Blocked(val reason: String) : LightCurveOutcome()
    }

    /**
     * Divides every point by the mean relative flux of the points outside [window]; blocked
     * when no point lies outside it or that mean is not a positive number.
     */
    fun normalize(light: LightCurve, window: TransitWindow): LightCurveOutcome {
        val outside = light.points.filter { it.bjdTdb !in window }
        if (outside.isEmpty()) return LightCurveOutcome.Blocked("no point lies outside the marked transit")
        val level = outside.sumOf { it.relFlux } / outside.size
        if (!(level > 0.0) || !level.isFinite()) {
            return LightCurveOutcome.Blocked("the flux outside the marked transit is not positive")
        }
        val points = light.points.sortedBy { it.bjdTdb }
            .map { NormalizedPoint(it, it.relFlux / level, it.relError / level) }
        val before = outside.count { it.bjdTdb < window.ingressBjd }
        return LightCurveOutcome.Ready(
            NormalizedCurve(points, window),
            Baseline(before, outside.size - before),
        )
    }
}
