/*
 * Builds exactly one NightWindow for each night and target pair, in night-major order, and turns
 * those windows into per-target counts of feasible nights still to come. For each dark night, moon
 * age, moon altitude and any motion-model position are sampled once at the midpoint of the dark
 * span. Each window records feasibility, the filters that pass the moon-separation test, an
 * altitude-quality ratio and the seconds available. buildRankings groups the windows by Target
 * instance, so it must receive the same Target objects the horizon holds.
 */
package com.taldarix.nightfront.planning.allocation

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.model.toFixedPosition
import com.taldarix.nightfront.scheduler.ScheduleDecoder
import java.time.LocalDate
import kotlin.math.abs
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import com.taldarix.nightfront.collections.newIdentityMap
import com.taldarix.nightfront.collections.newIdentitySet

/** Precomputes per-(night, target) windows and feasibility for a seasonal horizon. */
object SeasonalPlanner {

    private val logger: Logger = LogManager.getLogger(SeasonalPlanner::class.java)

    fun precompute(
        horizon: SeasonalHorizon,
        stepSec: Long
    ): List<NightWindow> {
        val t0 = System.nanoTime()
        val out = ArrayList<NightWindow>()
        // associate keeps the last model when two motions share a targetId.
        val modelByTarget = horizon.motions.associate { it.targetId to it.model }
        val windowsByTarget = horizon.windows.groupBy { it.targetId }
        for (i in 0 until horizon.nights) {
            // Night i is startDate plus i days, so with nights = 3 the dates are start, start+1
            // and start+2.
            val night: LocalDate = horizon.startDate.plusDays(i.toLong())
            val span = TwilightCalculator.nightSpan(night, horizon.location, horizon.twilightType)
            if (span.last <= span.first) {
                // never-dark night: no window, infeasible for all targets
                horizon.targets.forEach { out.add(NightWindow(night, it, false, emptySet(), 0.0, 0.0)) }
                continue
            }
            // Integer midpoint of the dark span: for example, a span of 1000..5000 gives 3000.
            val mid: Long = (span.first + span.last) / 2L
            val moonAge = MoonPosition.lunarAge(mid)
            val moonAlt = MoonPosition.altitudeAt(horizon.location, mid)
            for (target in horizon.targets) {
                // a target with a motion model may be unavailable at the night's midpoint
                val fixed = target.targetId?.let { modelByTarget[it] }?.let(::toFixedPosition)
                if (fixed != null && !Planner.elementsHold(fixed, mid)) {
                    out.add(NightWindow(night, target, false, emptySet(), 0.0, 0.0))
                    continue
                }
                // Uses the motion model's position at midnight-midpoint when one exists, otherwise
                // the target's fixed DSO coordinates.
                val state = target.targetId?.let { modelByTarget[it] }?.stateAt(mid)
                val ra = state?.raDeg ?: target.dso.raDeg
                val dec = state?.decDeg ?: target.dso.decDeg
                val visibleRanges = TwilightCalculator.visibleRanges(
                    ra, dec, horizon.location, span, horizon.minAltitudeDeg, stepSec, horizon.horizonProfile
                )
                // restrict visibility to the target's own observing windows, if it has any
                val tw = target.targetId?.let { windowsByTarget[it] }
                val candidate =
                    if (tw != null) {
                        // Clips every visible range against every observing window. For example,
                        // visible 100..500 and window 300..800 give 300..500. Pairs that only
                        // touch or don't overlap are dropped.
                        visibleRanges.flatMap { vr ->
                            tw.mapNotNull { w ->
                                val lo = maxOf(vr.first, w.startEpochSec)
                                val hi = minOf(vr.last, w.endEpochSec)
                                if (hi > lo) LongRange(lo, hi) else null
                            }
                        }
                    } else {
                        visibleRanges
                    }
                if (candidate.isEmpty()) {
                    out.add(NightWindow(night, target, false, emptySet(), 0.0, 0.0))
                    continue
                }
                // bestAlt is the highest altitude among samples taken every stepSec from each
                // range start. A range end that falls between samples is not sampled. capacity
                // adds last minus first, so 300..500 adds 200 seconds.
                var bestAlt = -90.0
                var capacity = 0.0
                for (r in candidate) {
                    capacity += (r.last - r.first).toDouble()
                    var t = r.first
                    while (t <= r.last) {
                        val alt = com.taldarix.nightfront.astro.HorizonCalculator.altitudeOf(ra, dec, horizon.location, t)
                        if (alt > bestAlt) bestAlt = alt
                        t += stepSec
                    }
                }
                val midAirmass = Airmass.airmass(bestAlt)
                // Transit altitude approximated as 90 minus |latitude − dec|, floored at 4
                // degrees. For example, latitude 50 and dec 20 give 60.
                val transitAlt = (90.0 - abs(horizon.location.latitude - dec)).coerceIn(4.0, 90.0)
                val transitAirmass = Airmass.airmass(transitAlt)
                // The ratio compares transit airmass with the airmass at the best sampled
                // altitude, and is clamped into 0..1.
                val altQuality = (transitAirmass / midAirmass).coerceIn(0.0, 1.0)
                val sep = MoonPosition.angularDistance(ra, dec, mid)
                // filters whose moon-separation requirement is met at the night's midpoint
                val usable =
                    newIdentitySet<FilterPlan>().apply {
                        addAll(
                            target.filters.filter { f ->
                                val threshold = ScheduleDecoder.scoreAtOrDefault(f.moonAvoidance, moonAge, moonAlt, horizon.minMoonSeparationDeg)
                                sep >= threshold
                            }
                        )
                    }
                // A window is feasible only when at least one filter passes, so a target with no
                // filters is never feasible here.
                out.add(NightWindow(night, target, usable.isNotEmpty(), usable, altQuality, capacity))
            }
        }
        val ms = (System.nanoTime() - t0) / 1_000_000
        logger.info("Seasonal precompute: ${horizon.nights} nights x ${horizon.targets.size} targets (stepSec=$stepSec) in ${ms}ms")
        return out
    }

    /**
     * rank(t, d): the number of feasible nights strictly after d for target t;
     * 0 on the latest nights, increasing toward earlier nights.
     */
    fun buildRankings(windows: List<NightWindow>): Map<Target, Map<LocalDate, Int>> {
        val out = newIdentityMap<Target, MutableMap<LocalDate, Int>>()
        for ((target, ws) in windows.groupByTo(newIdentityMap<Target, MutableList<NightWindow>>()) { it.target }) {
            val byDate = ws.sortedWith(compareBy { it.night }) // ascending
            // Insertion order runs from latest to earliest night.
            val ranks = LinkedHashMap<LocalDate, Int>()
            var counter = 0
            for (w in byDate.indices.reversed()) {
                // walk from latest to earliest
                val win = byDate[w]
                // The rank is stored before this night is counted, so it covers only strictly
                // later nights. For example, nights 1–4 with feasibility F, T, F, T get ranks 2,
                // 1, 1, 0.
                ranks[win.night] = counter
                if (win.feasible) counter++
            }
            out[target] = ranks
        }
        return out
    }
}
