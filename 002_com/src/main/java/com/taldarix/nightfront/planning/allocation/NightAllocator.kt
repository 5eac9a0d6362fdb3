/*
 * Turns a gene sequence into a seasonal plan by walking the horizon's nights in date order and
 * splitting each night's cloud-scaled dark time among the targets whose window that night is
 * feasible. allocate sets up a per-target weight map, a per-target/per-filter remaining budget and
 * the windows grouped by night, then hands each usable night to allocateAcrossTargets. That helper
 * shares the remaining-budget maps with allocate and changes them in place, so each night sees
 * only what earlier nights left. Every allocation made along the way is collected into one list
 * that becomes the returned plan.
 */
package com.taldarix.nightfront.planning.allocation

import com.taldarix.genetic.GeneSequence
import com.taldarix.nightfront.climate.DarknessCalculator
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.seasonal.SeasonalAllocation
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.model.seasonal.SeasonalPlan
import java.time.LocalDate
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Stateless deterministic allocation primitive: converts a [GeneSequence] (one weight per target)
 * into a [SeasonalPlan] by iterating nights and distributing each night's cloud-scaled dark time across
 * feasible targets proportionally to their weights, subject to:
 *
 *   - per-night target capacity  : sum(target allocations) ≤ feasibleSec × scaleFactor
 *   - per-target filter budget   : allocation ≤ remaining budget of the night's feasible filters
 *   - target weight vector       : proportions of each night's budget
 *
 * A target with zero weight receives no allocation. The same inputs always produce the same plan.
 */
internal object NightAllocator {
    /**
     * Decode [label] against the pre-computed [windows] and [targetAltitudes] into a [SeasonalPlan].
     *
     * Nights without windows or without dark time, and infeasible night/target pairs, are skipped.
     */
    fun allocate(
        label: GeneSequence,
        horizon: SeasonalHorizon,
        windows: List<NightWindow>,
        targetAltitudes: Map<Target, Map<LocalDate, Int>>
    ): SeasonalPlan {
        val targets: List<Target> = horizon.targets
        // Gene tIdx is read as the weight of horizon.targets[tIdx], so gene order must match
        // target order; the identity map keys each weight on the target instance itself.
        val weights: MutableMap<Target, Double> = newIdentityMap<Target, Double>()
        for (tIdx in targets.indices) {
            weights.set(targets[tIdx], label.geneAt(tIdx))
        }

        // Remaining budget per (target, filter).
        val remainingFilterMin: MutableMap<Target, MutableMap<FilterPlan, Double>> =
            newIdentityMap<Target, MutableMap<FilterPlan, Double>>()
        for (target in targets) {
            val filtersMap: MutableMap<FilterPlan, Double> = newIdentityMap<FilterPlan, Double>()
            for (filter in target.filters) {
                // Each filter starts at its totalSeconds divided by 60.0, and
                // allocateAcrossTargets then subtracts from these values night after night.
                filtersMap.set(filter, filter.totalSeconds / 60.0)
            }
            remainingFilterMin.set(target, filtersMap)
        }

        // Night windows grouped by night.
        val nightWindowMap: MutableMap<LocalDate, MutableList<NightWindow>> =
            LinkedHashMap<LocalDate, MutableList<NightWindow>>()
        // Insertion order is kept, and every window for the same night lands in one list.
        for (nw in windows) {
            nightWindowMap.getOrPut(nw.night) { mutableListOf<NightWindow>() }.add(nw)
        }

        val allocations: MutableList<SeasonalAllocation> = mutableListOf<SeasonalAllocation>()
        val totalNights: Int = horizon.nights

        // Nights are derived as startDate plus the index, so a window whose night falls outside
        // the horizon is never visited.
        for (nightIdx in 0..<totalNights) {
            val night: LocalDate = horizon.startDate.plusDays(nightIdx.toLong())
            val nwList: MutableList<NightWindow>? = nightWindowMap.get(night)
            if (nwList == null) continue

            val rawNightSec: Double = DarknessCalculator.getCloudScaledNight(
                night,
                horizon.location,
                horizon.twilightType,
                horizon.climateProfile,
                horizon.expectedUtilizationFraction
            )
            // A night with no cloud-scaled dark time yields no allocations at all.
            if (rawNightSec <= 1e-9) continue

            val fullNightSec: Long =
                DarknessCalculator.getNightSeconds(night, horizon.location, horizon.twilightType)
            // Factor from the cloud-scaled and full night lengths, used to shrink each window's
            // feasibleSec into the capacity actually available tonight.
            val scaleFactor: Double = DarknessCalculator.safeRatio(rawNightSec, fullNightSec)

            val feasibleTargets: MutableMap<Target, NightWindow> = newIdentityMap<Target, NightWindow>()
            // If one target has two feasible windows tonight, the later one replaces the earlier.
            // A target missing from the budget map, or whose filters together have at most 1e-9
            // left, is dropped for this night.
            for (nw in nwList) {
                if (nw.feasible) {
                    val rem: MutableMap<FilterPlan, Double>? = remainingFilterMin.get(nw.target)
                    val totalRem: Double = if (rem != null) rem.values.sum() else 0.0
                    if (totalRem > 1e-9) {
                        feasibleTargets.set(nw.target, nw)
                    }
                }
            }

            allocateAcrossTargets(
                feasibleTargets,
                rawNightSec,
                scaleFactor,
                weights,
                targetAltitudes,
                remainingFilterMin,
                night,
                allocations
            )
        }

        return SeasonalPlan(horizon, allocations)
    }

    /**
     * Splits [nightBudgetSec] across the [active] targets in rounds, each weight divided by one plus the
     * target's [targetAltitudes] value for the night. Returns the budget left unallocated.
     */
    private fun allocateAcrossTargets(
        active: MutableMap<Target, NightWindow>,
        nightBudgetSec: Double,
        scaleFactor: Double,
        weights: MutableMap<Target, Double>,
        targetAltitudes: Map<Target, Map<LocalDate, Int>>,
        remainingFilterMin: MutableMap<Target, MutableMap<FilterPlan, Double>>,
        night: LocalDate,
        scratchAllocations: MutableList<SeasonalAllocation>
    ): Double {
        var remaining = nightBudgetSec
        val tonightAllocated: MutableMap<Target, Double> = newIdentityMap<Target, Double>()

        // Caps the number of rounds at the active count plus two, so the loop ends even if no
        // target ever saturates.
        var safety = active.size + 2
        while (remaining > 1e-9 && !active.isEmpty() && safety-- > 0) {
            val effectiveWeights: MutableMap<Target, Double> = newIdentityMap<Target, Double>()
            for (target in active.keys) {
                val usedTonight: Int = targetAltitudes.get(target)?.get(night) ?: 0
                // An altitude-map value of 0 keeps the full weight and a value of 1 halves it; a
                // target absent from the map counts as 0.
                val scale = 1.0 / (usedTonight + 1)
                val w: Double = weights.get(target) ?: 0.0
                effectiveWeights.set(target, w * scale)
            }

            val totalWeight: Double = effectiveWeights.values.sum()
            // Stops when every remaining target has zero weight, leaving the rest of the budget
            // unspent.
            if (totalWeight <= 0.0) break

            // Each round splits the budget left at its start.
            val roundBudget = remaining
            val nextIterationTargets: MutableList<Target> = mutableListOf<Target>()
            for (entry in active.toList()) {
                val target: Target = entry.first
                val window: NightWindow = entry.second

                val effectiveW: Double = effectiveWeights.get(target) ?: 0.0
                // With a 3600 s budget and effective weights 0.6 and 0.1, the shares are
                // 3600×0.6/0.7 ≈ 3085.7 and ≈ 514.3.
                val iterBudget: Double = roundBudget * effectiveW / totalWeight

                val filterCapacity: MutableMap<FilterPlan, Double> = remainingFilterMin.getValue(target)
                // Only filters usable tonight count toward the cap, while the feasibility check in
                // allocate looked at all of the target's filters.
                val totalFilterCap: Double = filterCapacity.entries
                    .filter { e -> window.feasibleFilters.contains(e.key) }
                    .sumOf { it.value }

                val alreadySec: Double = tonightAllocated.get(target) ?: 0.0
                // feasibleSec of 4000 at a scale factor of 0.5 gives 2000 minus what this target
                // already took tonight, never below zero.
                val capacityCap: Double = (window.feasibleSec * scaleFactor - alreadySec).coerceAtLeast(0.0)

                var actual: Double = minOf(minOf(iterBudget, totalFilterCap), capacityCap)
                if (actual > 1e-9) {
                    val newFrameFilters: MutableMap<FilterPlan, Double> = newIdentityMap<FilterPlan, Double>()
                    if (totalFilterCap > 1e-9) {
                        for (fe in filterCapacity.entries) {
                            if (!window.feasibleFilters.contains(fe.key)) continue
                            val filterShare = fe.value / totalFilterCap
                            // The amount is split in proportion to each filter's remaining value:
                            // remaining values 30 and 10 with 20 allocated give 15 and 5, leaving
                            // 15 and 5.
                            var allocatedInFilter: Double = actual * filterShare
                            newFrameFilters.set(fe.key, allocatedInFilter)
                            filterCapacity.set(fe.key, (fe.value - allocatedInFilter).coerceAtLeast(0.0))
                        }
                    }

                    scratchAllocations.add(
                        SeasonalAllocation(night, target, actual, window.bestAirmassScore, newFrameFilters)
                    )

                    remaining -= actual
                    tonightAllocated.set(target, alreadySec + actual)
                }

                // A target whose filter cap or nightly capacity is used up leaves the active set,
                // so the next round spreads the leftover among the others; in the example above, a
                // target capped at 2000 drops out and the other can take the remaining ≈ 1085.7.
                if (totalFilterCap - actual <= 1e-9 || capacityCap - actual <= 1e-9) {
                    nextIterationTargets.add(target)
                }
            }
            for (exhausted in nextIterationTargets) {
                active.remove(exhausted)
            }
        }

        // Budget that no round could place, because targets ran out, all weights were zero or the
        // round cap was reached.
        return remaining
    }
}
