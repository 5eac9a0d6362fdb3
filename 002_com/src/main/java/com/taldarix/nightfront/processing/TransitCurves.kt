package com.taldarix.nightfront.processing

import kotlin.math.pow
import kotlin.math.sqrt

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
     * The curve of one AperturePhotometry run: per frame, [host]'s flux over the summed flux of
     * the [comparisons] measured in at least 90 % of the frames. A frame is dropped when the run
     * reports an error for it, it lacks JD or BJD_TDB, or the host or a kept comparison has no flux.
     */
    fun fromRun(data: PhotometryIndex.IndexData, host: String, comparisons: List<String>): LightCurve {
        fun star(name: String) = data.stars.firstOrNull { it.id.trim().equals(name.trim(), ignoreCase = true) }
        fun PhotometryIndex.ParsedStar.flux(image: Int) = measurements[image]?.takeIf { (it.flux ?: 0.0) > 0.0 }
        val hostStar = star(host)
        val missing = (listOf(host) + comparisons).filter { star(it) == null }
        val measured = comparisons.mapNotNull { name -> star(name)?.let { name to it } }
        val (kept, leftOut) = measured.partition { (_, s) -> data.images.count { s.flux(it.index) != null } >= 0.9 * data.images.size }
        val dropped = LinkedHashMap<String, Int>()
        val points = data.images.mapNotNull { image ->
            val reason = when {
                image.error.isNotBlank() -> "AperturePhotometry reported an error"
                image.jdUtc == null || image.bjdTdb == null -> "no JD or BJD_TDB"
                hostStar?.flux(image.index) == null -> "the host was not measured"
                kept.isEmpty() || kept.any { it.second.flux(image.index) == null } -> "a comparison star was not measured"
                else -> null
            }
            if (reason != null) { dropped.merge(reason, 1, Int::plus); return@mapNotNull null }
            val h = hostStar!!.flux(image.index)!!
            val comps = kept.map { it.second.flux(image.index)!! }
            val sum = comps.sumOf { it.flux!! }
            // Relative errors from the SNRs: the host's and the ensemble's added in quadrature.
            val hostErr = h.snr?.let { 1.0 / it } ?: 0.0
            val ensembleErr = sqrt(comps.sumOf { c -> c.snr?.let { (c.flux!! / it).pow(2) } ?: 0.0 }) / sum
            val ratio = h.flux!! / sum
            CurvePoint(image.jdUtc!!, image.bjdTdb!!, image.airmass, ratio, ratio * sqrt(hostErr.pow(2) + ensembleErr.pow(2)))
        }
        return LightCurve(points, data.images.size, host, true, kept.map { Star(it.first) }, missing, leftOut.map { it.first }, dropped)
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
