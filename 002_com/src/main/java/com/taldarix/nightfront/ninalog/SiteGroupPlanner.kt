/*
 * Groups placed subframes by observing site, then splits each site's subs by filter and bins them
 * into 5-degree altitude bands to build an AltitudeReport. buildPlan computes exclusions once,
 * clusters subs with assignToSites, and takes site-wide reference values from well-placed subs
 * before scoring each filter. Each filter narrows its subs step by step and records how many each
 * step dropped. classify turns a finished AltitudeFilter into a consistency result.
 */
package com.taldarix.nightfront.ninalog

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

object SiteGroupPlanner {

    fun buildPlan(read: ScoreCalculator.ReadResult, sites: List<AltitudeSite>,
                  threshold: Double, windows: SafetyWindows?,
                  altitudeDeg: (PlacedSubframe) -> Double = ScoreCalculator::altitudeOf): AltitudeReport {
        // Computed once over all subs, so every site and filter looks up statuses in the same
        // result.
        val exclusions = ScoreCalculator.exclusionsOf(read.subs, altitudeDeg, windows)
        val groups = assignToSites(read.subs, sites).map { (entry, list) ->
            val key = entry.name
            // Site-wide reference values, taken from well-placed subs of every filter.
            val reference = ScoreCalculator.referenceMolecules(list, { key }, { wellPlaced(it, exclusions) })

            // Narrowing chain: members, then subs with noise, then moon-down subs, then subs with
            // no exclusion status, then subs with a reference value; the report gets each step's
            // shortfall.
            fun filterGroup(filter: String, members: List<PlacedSubframe>): AltitudeFilter {
                val withNoise = members.filter { it.hasNoise }
                val usable = withNoise.filter { it.isMoonDown }
                fun countOf(h: NightHazard) = usable.count { exclusions.statusFor(it) == h }
                val evalPool = usable.filter { exclusions.statusFor(it) == null }

                val candidates = evalPool.mapNotNull { s ->
                    reference[ScoreCalculator.referenceKeyOf(key, s)]?.let { s to ScoreCalculator.squaredRatio(it, s.noise!!) }
                }

                val fwhmPool = evalPool.filter { it.fwhm != null }
                // FWHM is graded only on subs whose binX equals this most frequent value; the rest
                // are counted in excludedForBinning.
                val fwhmBin = ScoreCalculator.mostFrequentValue(fwhmPool)
                val gradePool = fwhmPool.filter { it.binX == fwhmBin }
                val excludedForBinning = fwhmPool.size - gradePool.size

                // Bands cover each bin holding a candidate or a graded sub, in ascending order;
                // for example, altitudes 47.3 and 52.0 give bins 45 and 50.
                val bands = (candidates.groupBy { altitudeBin(it.first.altitudeDeg) }.keys +
                             gradePool.groupBy { altitudeBin(it.altitudeDeg) }.keys)
                    .sorted().map { bin ->
                        val c = candidates.filter { altitudeBin(it.first.altitudeDeg) == bin }
                        val g = gradePool.filter { altitudeBin(it.altitudeDeg) == bin }
                    // Judged only if the top edge is at most 50 degrees and there are at least 5
                    // candidates; efficiency is the unrejected share, or null with no candidates.
                    AltitudeBand(
                        bin, bin + 5, c.size,
                        ScoreCalculator.median(c.map { it.second }),
                        if (c.isEmpty()) null else c.count { !it.first.rejected }.toDouble() / c.size,
                        ScoreCalculator.median(g.map { it.fwhm!! }),
                        g.size, bin + 5 <= 50 && c.size >= 5)
                    }
                // Failing judged bands feed raiseToDeg, which is the highest top edge among them,
                // or null when none fail.
                val passBands = bands.filter { it.judged && it.efficiency.let { e -> e != null && e < threshold } }
                return AltitudeFilter(filter, members.size,
                    members.size - withNoise.size,
                    withNoise.size - usable.size,
                    countOf(NightHazard.TWILIGHT), countOf(NightHazard.UNSAFE), countOf(NightHazard.CLOUD),
                    evalPool.size - candidates.size,
                    candidates.size, bands,
                    if (gradePool.isEmpty()) null else fwhmBin, excludedForBinning, passBands.maxOfOrNull { it.hiDeg })
            }

            // Filters are emitted in case-insensitive order.
            val g = list.groupBy { it.filter }.toSortedMap(String.CASE_INSENSITIVE_ORDER).map { (f, m) -> filterGroup(f, m) }
            AltitudeSiteGroup(entry.site, entry.listed, g)
        }
        return AltitudeReport(groups, read.counts, read.subs.size, read.subs.count { it.hasNoise }, exclusions.unsafeUnchecked)
    }

    /**
     * Too few charted subs takes precedence; Raise applies only when raiseToDeg exceeds threshold.
     */
    fun classify(f: AltitudeFilter, threshold: Double) = when {
        f.missingCharted() > 0 -> ConsistencyResult2.TooFew(f.missingCharted())
        f.raiseToDeg != null && f.raiseToDeg > threshold -> ConsistencyResult2.Raise(f.raiseToDeg)
        else -> ConsistencyResult2.Consistent
    }

    /**
     * Floors to a multiple of 5 and clamps to 0..85, so -3.0 gives 0, 47.9 gives 45 and 92 gives
     * 85.
     */
    fun altitudeBin(altDeg: Double): Int =
        (floor(altDeg / 5).toInt() * 5).coerceIn(0, 85)

    class SiteEntry(val name: String, val site: AltitudeSite, val listed: Boolean)

    fun assignToSites(subs: List<PlacedSubframe>, sites: List<AltitudeSite>): List<Pair<SiteEntry, List<PlacedSubframe>>> {
        // Keyed by id, or by list index when id is null.
        val listed = sites.mapIndexed { i, s -> SiteEntry("site:${s.id ?: i}", s, true) }
        val unlisted = ArrayList<SiteEntry>()
        val buckets = LinkedHashMap<SiteEntry, MutableList<PlacedSubframe>>()
        for (sub in subs) {
            // Nearest listed site within 10 km wins; otherwise the first unlisted site within 10
            // km, else a new unlisted site centred on this sub.
            val candidates = listed.map { e -> e to distanceKm(sub.siteLatDeg, sub.siteLongDeg, e.site.latDeg, e.site.lonDeg) }
                .filter { it.second <= 10.0 }
            val pick = candidates.minByOrNull { it.second }?.first
                ?: unlisted.firstOrNull { distanceKm(sub.siteLatDeg, sub.siteLongDeg, it.site.latDeg, it.site.lonDeg) <= 10.0 }
                ?: SiteEntry("unlisted:${unlisted.size}",
                    AltitudeSite(null, "", sub.siteLatDeg, sub.siteLongDeg), false)
                    .also { unlisted.add(it) }
            // SiteEntry is not a data class, so buckets key on the instance.
            buckets.getOrPut(pick) { mutableListOf() }.add(sub)
        }
        // Listed sites keep input order, followed by unlisted ones in creation order, and entries
        // with no subs are dropped.
        return (listed + unlisted).mapNotNull { e -> buckets[e]?.let { e to it.toList() } }
    }

    fun distanceKm(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6371.0088
        val phi1 = Math.toRadians(aLat); val phi2 = Math.toRadians(bLat)
        val dphi = phi2 - phi1; val dlam = Math.toRadians(bLon - aLon)
        val a = sin(dphi / 2) * sin(dphi / 2) +
                cos(phi1) * cos(phi2) * sin(dlam / 2) * sin(dlam / 2)
        // Haversine distance in km; clamping sqrt(a) to 1 keeps asin defined when rounding pushes
        // it past 1.
        return 2 * r * asin(minOf(1.0, sqrt(a)))
    }

    /**
     * Reference values come only from subs at 50 degrees or higher with no exclusion status.
     */
    private fun wellPlaced(s: PlacedSubframe, ex: ScoreCalculator.Exclusions) =
        s.altitudeDeg >= 50.0 && ex.statusFor(s) == null
}
