package com.taldarix.nightfront.scheduling

import com.taldarix.genetic.Individual
import com.taldarix.nightfront.astro.DateRangeHelper
import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.astro.MoonSeparation
import com.taldarix.nightfront.astro.SkyPosition
import com.taldarix.nightfront.forecast.ForecastLookup
import com.taldarix.nightfront.model.HorizonCorrection
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.dispatch.plan.PlanScoring

/**
 * Decodes a genome into a [Schedule].
 *
 * A genome carries one selection gene per bin, optionally followed by one dwell gene per bin.
 * [BinWalker] walks the bins in order and asks a [Selector] built from those genes for each pick.
 */
class GenomeDecoder(
    private val bins: List<NightBin>,
    /** Scales every dwell gene. Ignored without dwell genes. */
    private val dwellScale: Double,
    /** When true, panel targets also take the dwell gene's length as their minimum hold. */
    private val unpinPanelDwell: Boolean,
) {
    private val binsPerNight: Map<Int, Int> = bins.groupingBy { it.nightIdx }.eachCount()
    /**
     * Nights whose full-dark length is not positive are left out here, so their fill ceiling falls
     * back to bin count times step.
     */
    private val fullDarkByNight: Map<Int, Long> =
        bins.associate { it.nightIdx to it.nightFullDarkSec }.filterValues { it > 0L }

    fun decodeGenome(genome: Individual, session: ImagingSession): Schedule {
        val genes = genome.genotype()!!
        // Any other length throws IllegalArgumentException before decoding starts.
        require(genes.length() == bins.size || genes.length() == 2 * bins.size) {
            "genome has ${genes.length()} loci; this decoder's ${bins.size} bins admit only " +
                "${bins.size} (selection only) or ${2 * bins.size} (selection + dwell)"
        }
        return decodeValues((0 until genes.length()).map { genes.geneAt(it) }, session)
    }

    /**
     * Decodes raw gene values. An empty list decodes to an empty Schedule.
     */
    fun decodeValues(values: List<Double>, session: ImagingSession): Schedule {
        if (values.isEmpty()) return Schedule(emptyList())
        // Any other non-empty length is read as selection genes only; only decodeGenome checks the
        // length.
        val hasDwell = values.size == 2 * bins.size
        val selection = if (hasDwell) values.subList(0, bins.size) else values
        val dwell = if (hasDwell) values.subList(bins.size, values.size) else null
        // Fill ceiling per night: the night's full-dark length, never below its bin count
        // times the grid step.
        val fillSlots: Map<Int, Long> = if (!hasDwell) emptyMap() else {
            // Example: a night with 28800 s of full dark and 20 bins at a 600 s step gets
            // max(28800, 12000) = 28800. A night without positive full dark gets its bin count
            // times the step.
            val floor = dwellLimit(session)
            binsPerNight.mapValues { (night, cnt) ->
                maxOf(fullDarkByNight[night] ?: 0L, floor * cnt)
            }
        }
        return BinWalker.walk(session, bins, selection.size) { ctx ->
            TargetSelector(ctx, session.targets, selection, dwell, fillSlots, dwellScale,
                unpinPanelDwell, session.criteria.swapMargin)
        }
    }

    private class TargetSelector(
        private val schedule: ScheduleContext,
        targets: List<com.taldarix.nightfront.model.Target>,
        private val weights: List<Double>,
        private val dwellWeights: List<Double>?,
        private val dwellBySlot: Map<Int, Long>,
        private val dwellScale: Double,
        private val unpinPanelDwell: Boolean,
        private val dwellCap: Double,
    ) : Selector {
        private var lastTarget: com.taldarix.nightfront.model.Target? = null
        private var lastUntil = 0L

        override fun choose(offset: Int, weightIndex: Int, bin: NightBin, candidates: List<com.taldarix.nightfront.model.Target>): com.taldarix.nightfront.model.Target {
            // pinnedTargets is rebuilt only at offset 0, so each bin's calls must start at offset
            // 0. A later offset reads the list built for that bin.
            val panelOrder = if (!panelDwell) null else {
                // Panel mode: the pick order is built once per bin, at offset 0, from the bin's gene.
                if (offset == 0) pinnedTargets = TargetSelection.pickOrder(weights[weightIndex], candidates, groupIndex, groupOrder)
                pinnedTargets[offset]
            }
            // Without a panel order, the gene picks a start index and offset steps past it with
            // wrap-around. For example, gene 0.7 over 4 candidates gives 2, and offset 3 then
            // gives (2 + 3) % 4 = 1.
            val target = panelOrder
                ?: candidates[((weights[weightIndex] * candidates.size).toInt().coerceIn(0, candidates.size - 1) + offset) % candidates.size]
            // The target's minimum imaging time is always held.
            val minLen = target.minimumImagingTimeMinutes * 60L
            lastTarget = target
            // Example: a 600 s minimum with a pinned dwell gene holds max(600, 900) = 900 s.
            lastUntil = if (panelDwell && target in panelTargets)
                // Panel targets hold at least 15 minutes; the dwell gene counts only when unpinned.
                maxOf(minLen, maxOf(900L, if (unpinPanelDwell) dwellFor(weightIndex, bin) else 0L))
            else {
                if (dwellWeights == null) minLen else maxOf(minLen, dwellFor(weightIndex, bin))
            }
            return target
        }

        // Panel mode and its targets, fixed for this decode.
        private val panelTargets: Set<com.taldarix.nightfront.model.Target> = schedule.panelTargets
        private val panelDwell: Boolean = schedule.panelMode
        private var pinnedTargets: List<com.taldarix.nightfront.model.Target> = emptyList()

        private val groupOrder = PlanScoring.buildPriorityComparator(schedule, targets)
        private val groupIndex: (com.taldarix.nightfront.model.Target) -> Int = schedule.targetIndex::groupIndexOf

        override fun choose(index: Int, bin: NightBin): com.taldarix.nightfront.model.Target? {
            // A target chosen here keeps the bin while it is still inside its hold window.
            val held = schedule.currentTarget
            // The hold applies only to the very instance this selector last picked. lastUntil is a
            // length in seconds, compared with currentElapsedSec.
            if (held != null && held === lastTarget && schedule.currentElapsedSec < lastUntil) return held
            val candidates = schedule.candidates(bin).ifEmpty { return null }
            if (!panelDwell)
                // A gene of exactly 1.0 scales to candidates.size, so the clamp keeps it on the
                // last candidate.
                return candidates[(weights[index] * candidates.size).toInt()
                    .coerceIn(0, candidates.size - 1)]
            val groupPick = TargetSelection.pickCandidate(weights[index], candidates, groupIndex, groupOrder)
            // Keep the held target when PlanScoring allows it over the new pick.
            return if (PlanScoring.canSwapWithin(schedule, held, groupPick, candidates, panelTargets, groupIndex, dwellCap))
                held!! else groupPick
        }

        private fun dwellFor(index: Int, bin: NightBin): Long {
            // Without dwell genes this returns 0, leaving the minimum imaging time as the hold.
            // Example: gene 0.5, dwellScale 0.8 and a 28800 s ceiling give 11520 s. A night
            // missing from dwellBySlot gives 0.
            val weights = dwellWeights ?: return 0L
            // Gene times dwellScale times the night's fill ceiling.
            return (weights[index] * dwellScale * (dwellBySlot[bin.nightIdx] ?: 0L)).toLong()
        }
    }

    companion object BinFactory {
        /** Builds the bins: one per grid step across every twilight range, in time order. */
        fun createBins(session: ImagingSession): List<NightBin> {
            val criteria = session.criteria
            // The grid step.
            val dwellDefault = dwellLimit(session)
            // Night indices follow the sorted order, so nightIdx runs in time order whatever order
            // twilightRanges arrives in.
            val ranges = session.twilightRanges.sortedBy { it.first }
            val targets = session.scheduledTargets.filter { it.plan.quota > 0 }
            val bins = mutableListOf<NightBin>()
            ranges.forEachIndexed { night, range ->
                val illumination = Ephemeris.moonIllumination((range.first + range.last) / 2)
                val fullDark = dayLengthOf(session, range)
                var t = range.first
                // Bins start at range.first and step by the grid step while t is before
                // range.last, so a 3600 s range with a 600 s step gives 6 bins. The step must be
                // positive or this loop never ends.
                while (t < range.last) {
                    val slot = ForecastLookup.slotAt(session.forecastSlots, t)
                    val lst = Ephemeris.siderealTime(t)
                    val moonAlt = Ephemeris.moonAltitude(session.location, t)
                    // Per-target moon separation, reused by the visibility gate and the stored map.
                    val sepMap = targets.associateWith {
                        Ephemeris.moonSeparation(it.target.dso.ra, it.target.dso.dec, t)
                    }
                    val visible = targets.filter { twilight ->
                        val dso = twilight.target.dso
                        val position = SkyPosition.position(dso.ra, dso.dec, session.location, t)
                        position.altitude >= HorizonCorrection.minimumAltitude(criteria, position.azimuth) &&
                            sepMap[twilight]!! >= weightOf(twilight.plan.moonAvoidance, illumination, moonAlt, criteria)
                    }
                    val sep = visible.associateWith { sepMap[it]!! }
                    // Hour angles cover every session target, not only the visible ones.
                    val ha = session.targets.associateWith {
                        SkyPosition.signedHourAngle(it.dso.ra, session.location, t)
                    }
                    val darkFraction = DateRangeHelper.NightWindows.isDark(session.location, t)
                    bins.add(NightBin(t, night, slot?.cloudCover ?: 100, slot?.seeing ?: 5, slot?.transparency ?: 5, visible, lst, moonAlt, illumination, sep, ha, darkFraction, fullDark))
                    t += dwellDefault
                }
            }
            return bins
        }

        /**
         * Length of the night around the centre of [range], from the night windows; never
         * shorter than [range] itself, which is also the fallback when that computation fails.
         */
        fun dayLengthOf(session: ImagingSession, range: LongRange): Long {
            val fallback = range.last - range.first
            val centre = (range.first + range.last) / 2
            // runCatching turns any failure of the night-window lookup into the fallback. The
            // result is then raised to at least the range length, so a 28000 s window for a 30000
            // s range yields 30000.
            return runCatching {
                val date = DateRangeHelper.NightWindows.nightDate(centre, session.location)
                val w = DateRangeHelper.NightWindows.nightRange(date, session.location, session.criteria.twilight)
                w.last - w.first
            }.getOrDefault(fallback).coerceAtLeast(fallback)
        }

        /** Minimum moon separation for a target: from its profile, else the criteria's default. */
        fun weightOf(profile: MoonAvoidanceProfile?, illumination: Double, moonAltitude: Double, criteria: OptimizationCriteria): Double =
            profile?.let { MoonSeparation.requiredSeparation(it, illumination, moonAltitude) } ?: criteria.moonSeparationDeg

        /** Epoch second at which [target] crosses the meridian, from its hour angle in [bin];
         *  null when the bin has no hour angle for it. */
        fun slotsFor(target: com.taldarix.nightfront.model.Target, bin: NightBin): Long? {
            val ha = bin.targetHourAngleDeg[target] ?: return null
            // Degrees of hour angle per second.
            return (bin.epochSec - ha / 0.004178074622295023).toLong()
        }

        /** The grid step: the criteria's dwell in seconds, raised to the longest per-target
         *  minimum dwell of the session. */
        fun dwellLimit(session: ImagingSession): Long {
            val user = session.criteria.dwellMinutes * 60L
            // A session without scheduled targets uses dwellMinutes alone. Example: 10 minutes
            // with a largest minDwellSec of 900 gives a 900 s step.
            val floor = session.scheduledTargets.maxOfOrNull { it.plan.minDwellSec } ?: user
            return maxOf(user, floor)
        }
    }
}
