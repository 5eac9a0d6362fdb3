package com.taldarix.nightfront.ninalog

import java.util.Random
import kotlin.math.roundToLong

/**
 * Builds the moon tables for one scored section.
 *
 * Each listed site with at least one clear filter gets a table at that
 * site's altitude. The fitted background scale is carried as a range: a
 * bootstrap over nights gives a percentile interval, widened by the best
 * fit's standard error when it has one. The lower and upper tables come
 * from those bounds through the same grid as the point table.
 */
object MoonReportBuilder {

    /** Upper edges of the altitude bands; the first band starts at -90 and the last ends at 90. */
    val altitudeBands: List<Double> = listOf(0.0, 15.0, 30.0, 50.0)

    /** The altitudes of one band in 1-degree steps, always ending on the band's upper edge. */
    fun bandAltitudes(band: Int): List<Double> {
        val lo = if (band == 0) -90.0 else altitudeBands[band - 1]
        val hi = if (band == altitudeBands.size) 90.0 else altitudeBands[band]
        // The 1e-9 guards against float error in the step count; band 0 (-90..0) yields 91
        // altitudes.
        val steps = (0..((hi - lo) / 1.0 + 1e-9).toInt()).map { lo + it * 1.0 }
        return if (steps.last() < hi - 1e-9) steps + hi else steps
    }

    /** The largest value over the altitudes (never below 0), or null as soon as one altitude has none. */
    fun maxOver(altitudes: List<Double>, value: (Double) -> Double?): Double? {
        var best = 0.0
        for (alt in altitudes) {
            val v = value(alt) ?: return null
            if (v > best) best = v
        }
        return best
    }

    /** One row per model row value, one cell per altitude band holding the band's largest count. */
    fun moonGrid(scale: Double, siteAltitude: Double, threshold: Double): List<List<Double?>> {
        // Bands run 0..size inclusive, one more than the edges, so five bands.
        val bands = (0..altitudeBands.size).map { bandAltitudes(it) }
        return MoonModel.rowValues().map { row ->
            bands.map { band ->
                maxOver(band) { alt -> MoonModel.count(scale, siteAltitude, row.toDouble(), alt, threshold) }
            }
        }
    }

    fun buildSectionReport(
        section: MoonSection,
        threshold: Double,
        siteName: (AltitudeSite) -> String?,
        siteAltitude: (AltitudeSite) -> Double,
        grid: (background: Double, altitude: Double) -> List<List<Double?>>,
    ): MoonSectionTables? {
        if (section.kind != ProfileKind.PROFILE) return null
        val clear = section.filters.filter { it.fit.isClear && it.fit.scale != null }
        // Subs at unlisted places are only counted, never tabled.
        val unlistedSubs = section.places.filterNot { it.listed }.sumOf { it.subs }
        if (clear.isEmpty()) {
            return MoonSectionTables(emptyList(), true, unlistedSubs, emptyList())
        }
        val tables = ArrayList<MoonTableBuild>()
        val droppedSites = ArrayList<AltitudeSite>()
        for (p in section.places.filter { it.listed }) {
            val filters = clear.filter { it.filter in p.filters }
            val site = siteName(p.site)
            // A listed site with no clear filter or no name gets no table.
            if (filters.isEmpty() || site == null) {
                droppedSites.add(p.site)
                continue
            }
            val altitude = siteAltitude(p.site)
            val fits = filters.map { it.fit }
            // The filter above keeps only fits whose scale is non-null.
            val scale = fits.maxOf { it.scale!! }
            val bounds = confidenceBounds(fits)
            val rows = grid(scale, altitude)
            // A bound equal to the point scale reuses the point table.
            val lower = if (bounds.first == scale) rows else grid(bounds.first, altitude)
            val upper = if (bounds.second == scale) rows else grid(bounds.second, altitude)
            tables.add(MoonTableBuild(
                p.site, site, filters.map { it.filter }, altitude, threshold,
                fits.flatMap { it.nights }.toHashSet().size,
                rows, lower, upper))
        }
        return MoonSectionTables(tables, false, unlistedSubs, droppedSites)
    }

    /**
     * The range of the background scale: a bootstrap that resamples each fit's
     * per-night sums and keeps the largest non-negative scale, taken as the
     * 2.5%..97.5% percentile interval, then widened by 1.96 standard errors of
     * the best fit. The lower bound is never below zero.
     */
    fun confidenceBounds(fits: List<MoonFit>): Pair<Double, Double> {
        val scale = fits.maxOf { it.scale!! }
        var lower = scale
        var upper = scale
        val nights = fits.map { f ->
            f.nightSums.groupBy { it.night }.toSortedMap().values
                .map { group -> group.sumOf { it.sxy } to group.sumOf { it.sxx } }
        }
        // With one night per fit, every resample repeats the same sums, so the bootstrap is
        // skipped.
        if (nights.any { it.size >= 2 }) {
            // A fixed seed gives the same bounds for the same fits on every run.
            val rnd = Random(20261114L)
            val vals = ArrayList<Double>(1000)
            repeat(1000) {
                // -1 marks a replicate where no fit had positive xx; such replicates are skipped,
                // not counted as zero.
                var best = -1.0
                for (ns in nights) {
                    var xy = 0.0; var xx = 0.0
                    repeat(ns.size) { ns[rnd.nextInt(ns.size)].let { xy += it.first; xx += it.second } }
                    if (xx > 0) best = Math.max(best, (xy / xx).coerceAtLeast(0.0))
                }
                if (best >= 0) vals.add(best)
            }
            if (vals.isNotEmpty()) {
                vals.sort()
                lower = Math.min(lower, percentile(vals, 0.025))
                upper = Math.max(upper, percentile(vals, 0.975))
            }
        }
        // Widen by the best fit's standard error, when it has one.
        fits.maxBy { it.scale!! }.scaleSe?.let { se ->
            lower = Math.min(lower, scale - 1.96 * se)
            upper = Math.max(upper, scale + 1.96 * se)
        }
        // Only the lower bound is clamped; upper can exceed any bootstrap value through the
        // standard error.
        return lower.coerceAtLeast(0.0) to upper
    }

    private fun percentile(sorted: List<Double>, p: Double): Double {
        val idx = p * (sorted.size - 1)
        val i = idx.toInt()
        // Linear interpolation between neighbours: with 1000 values, p = 0.025 gives idx 24.975,
        // mostly sorted[25]; p = 1.0 hits the last index and takes the first branch.
        return if (i + 1 >= sorted.size) sorted[i]
               else sorted[i] + (idx - i) * (sorted[i + 1] - sorted[i])
    }

    /** The night a recorded sub belongs to (noon-anchored). */
    fun nightNumber(r: PlacedSubframe): Long {
        val localSec = r.midEpochSec + (r.siteLongDeg * 240.0).roundToLong()
        // Adding 240 s per degree of longitude shifts to local solar time, and the 43200 s offset
        // makes each night run noon to noon, so a sub taken after midnight keeps the previous
        // evening's number.
        return Math.floorDiv(localSec - 43200L, 86400L)
    }
}
