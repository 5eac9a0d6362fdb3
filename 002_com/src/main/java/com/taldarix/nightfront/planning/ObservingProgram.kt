package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/**
 * Observing program with its nights, requests and time totals.
 */
class ObservingProgram(
    val sessionKey: Long,
    val nights: List<NightSchedule>,
    val dates: List<LocalDate>,
    private val scores: List<Double>,
    private val frames: List<Frame>,
    val sequences: List<ObservingWindow>,
    val windows: List<ObservationPlan>,
    val visibilities: List<PlanRequest>,
    val setupSec: Double,
    val exposureSec: Double,
    val constraints: Fill,
    val moonPhases: List<ExcludedTargets>,
    val stages: List<TargetWindow>,
    val objects: List<Target>,
    val plans: List<ScoredTarget>,
    val darkOnly: Boolean,
    val weatherOk: Boolean,
    val airmassLimit: Double,
    val minWindow: Int,
    val maxWindow: Int,
    private val notes: List<String>,
    val extraCount: Int
) {
    /**
     * Neither part is clamped, so a negative setup or exposure lowers the total.
     */
    fun getTotalSec(): Double {
        return setupSec + exposureSec
    }

    /** Seconds of the nights left open after the plan, gaps and underloaded time together. */
    val openSeconds: Double get() = constraints.totalSec

    /** Seconds of the covering targets' gaps left open after the plan. */
    val gapSeconds: Double get() = constraints.gapSec

    /** Sessions of the visibilities that allow partial observation. */
    val feasibleNights: List<ObservationPlan>
        get() = visibilities.filter { it.isAllowPartial }
            .map { it.session }

    /**
     * A visibility counts as unassigned exactly when it does not allow partial observation, the
     * complement of the feasibleNights filter.
     */
    private fun isUnassigned(v: PlanRequest): Boolean {
        return !v.isAllowPartial
    }

    /** The first five unassigned visibilities. */
    val firstFiveUnmatched: List<PlanRequest>
        get() = visibilities.asSequence().filter { v -> isUnassigned(v) }
            .take(5).toList()

    /** Number of unassigned visibilities beyond the first five. */
    val excessUnmatched: Int
        get() = visibilities.count { !it.isAllowPartial }
            .minus(5).coerceAtLeast(0)

    /** Each recommended plan's slots as a band, its id the plan's row: runs of slots per night where it takes time. */
    val pinnedBands: List<PinnedBand>
        get() = windows.filter { it.index >= 0 }.map { plan ->
            PinnedBand(plan.index, nights.indices.flatMap { n ->
                val runs = ArrayList<PinnedBand.SlotRun>()
                var first = -1
                for (slot in 0..nights[n].slotCount) {
                    val on = slot < nights[n].slotCount && plan.weightAt(n, slot) > 1e-9
                    if (on && first < 0) first = slot
                    if (!on && first >= 0) { runs += PinnedBand.SlotRun(n, first, slot - 1); first = -1 }
                }
                runs
            })
        }
}

/** A recommended plan's band on the timeline: [id] and the slot runs it covers. */
class PinnedBand(val id: Int, val spans: List<SlotRun>) {
    /** Slots [firstSlot]..[lastSlot] of night [index]. */
    class SlotRun(val index: Int, val firstSlot: Int, val lastSlot: Int)
}
