package com.taldarix.nightfront.model

import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.scheduler.SequencePlanner
import java.time.LocalDate

/**
 * A fully-specified imaging session.
 */
data class ImagingSession(
    val nightDate: LocalDate,
    val location: Location,
    val targets: List<Target>,
    val criteria: OptimizationCriteria,
    /** Weather-forecast bins. */
    val forecastSlots: List<ForecastSlot>,
    /** Twilight ranges; the first one is returned by [firstTwilightRange]. */
    val twilightRanges: List<LongRange>,
    /** Target ids in priority order. */
    val targetPriorityOrder: List<String> = emptyList(),
    /** The optional dispatch-scoring model. */
    val dispatchScoring: DispatchScoringConfig? = null,
    /** Motion entries, sorted by targetId with one entry per target. */
    val motions: List<MotionEntry> = emptyList(),
    /** Dispatch windows, sorted by targetId, then start. */
    val windows: List<TargetWindow> = emptyList(),
    /** Reservations, sorted by targetId, then start, then id. */
    val reservations: List<Reservation> = emptyList(),
    /** The optional weatherless scenario; null when there is none. */
    val weatherless: Weatherless? = null,
    /**
     * The re-center window in minutes; null or values below 1 fall back to
     * [DEFAULT_RECENTER_MINUTES] (see [recenterMinutesOrDefault]).
     */
    val recenterMinutes: Int? = null,
    /** Ids of the locked targets. */
    val lockedTargetIds: Set<String> = emptySet(),
) {
    init {
        // Strict less-than rejects duplicate targetIds as well as unsorted ones. Empty or
        // single-entry lists always pass.
        require(motions.zipWithNext().all { (a, b) -> a.targetId < b.targetId }) {
            "motions must be sorted by targetId, one entry per target"
        }
        // The same target may repeat here, and equal starts are accepted.
        require(windows.zipWithNext().all { (a, b) ->
            a.targetId < b.targetId || (a.targetId == b.targetId && a.startEpochSec <= b.startEpochSec)
        }) {
            "windows must be sorted by targetId, then start"
        }
        // Ties under the comparator are accepted, so fully equal neighbours pass.
        require(reservations.zipWithNext().all { (a, b) ->
            Reservation.getDefaultOrder().compare(a, b) <= 0
        }) {
            "reservations must be sorted by targetId, then start, then id"
        }
    }

    /**
     * Lock runs in deterministic order: target order × per-target filter order, each run
     * indexed by its position in that order.
     */
    val lockRuns: List<ImagingBlock> by lazy {
        // Indices are assigned across the whole flattened list, not per target. For example, two
        // targets with 2 and 3 filters get indices 0..4.
        targets.flatMap { target ->
            target.filters.map { filterPlan ->
                ImagingBlock(target, filterPlan, index = 0)
            }
        }.mapIndexed { index, run -> run.copy(index = index) }
    }

    /** The lazily computed target schedule. */
    val schedule: TargetPositions by lazy { TargetPositions.fromPlan(this) }

    /** The lazily computed dispatch-window plan. */
    val windowPlan: TargetWindowGate by lazy { TargetWindowGate.fromPlan(this) }

    /** The lazily computed reservation walls. */
    val reservationPlan: ReservationWalls by lazy { ReservationWalls.build(this) }

    /**
     * Lock runs of the visit walls, keyed by reservation id (first wall per id wins); empty
     * when no wall is a visit.
     */
    val visitLockRuns: Map<String, LockRun> by lazy {
        val walls = reservationPlan.walls
        // With no visit walls, the planner is never invoked.
        if (walls.none { it.reservation.kind == "visit" }) {
            emptyMap()
        } else {
            buildMap<String, LockRun> {
                for (g in walls) {
                    // A wall whose planning returned null left no entry, so a later wall with the
                    // same id is still tried.
                    if (g.reservation.kind != "visit" || g.reservation.id in this) continue
                    // The qualified this is needed because the bare this inside buildMap is the
                    // map.
                    SequencePlanner.planSequence(g, this@ImagingSession)?.let {
                        put(g.reservation.id, it)
                    }
                }
            }
        }
    }

    /** The first twilight range, or 0..0 if there is none. */
    fun firstTwilightRange(): LongRange = twilightRanges.firstOrNull() ?: 0L..0L

    /**
     * The longest lock-run filter duration in seconds, never less than one time bin.
     */
    fun latestLockRunEnd(): Long {
        // Example: a 5-minute bin gives a 300-second floor, which is also the result when there
        // are no lock runs.
        val floor = criteria.timeBinMinutes * 60L
        return maxOf(floor, lockRuns.maxOfOrNull { it.filterPlan.totalSeconds } ?: floor)
    }

    /**
     * The filter name to show for [window]'s reservation, or null. Non-visits use the
     * reservation's own effective filter name; visits use the filter of the last imaging slot
     * of their lock run in [visitLockRuns].
     */
    fun visitFilterName(window: NightWindow): String? {
        val r = window.reservation
        if (r.kind != "visit") return r.effectiveFilterName
        val run = visitLockRuns[r.id] ?: return null
        // Null when the run has no imaging slot.
        return run.slots.lastOrNull { it.isImaging }?.block?.filterPlan?.filter?.name
    }

    /**
     * Zero or negative values also yield 10 here, even though isRecenterDisabled reports them as
     * disabled.
     */
    fun recenterMinutesOrDefault(): Int = recenterMinutes?.takeIf { it >= 1 } ?: DEFAULT_RECENTER_MINUTES

    /** Re-center window in seconds. */
    val recenterSeconds: Long get() = recenterMinutesOrDefault() * 60L

    /** True when the raw [recenterMinutes] is set to a value below 1. */
    val isRecenterDisabled: Boolean get() = recenterMinutes != null && recenterMinutes < 1

    /**
     * Empty lists and a null weatherless are left out, and lockedTargetIds is never printed.
     */
    override fun toString(): String = buildString {
        append("ImagingSession(nightDate=").append(nightDate)
        append(", location=").append(location)
        append(", targets=").append(targets)
        append(", criteria=").append(criteria)
        append(", forecastSlots=").append(forecastSlots)
        append(", twilightRanges=").append(twilightRanges)
        append(", targetPriorityOrder=").append(targetPriorityOrder)
        append(", dispatchScoring=").append(dispatchScoring)
        if (motions.isNotEmpty()) {
            append(", motions=").append(motions)
        }
        if (windows.isNotEmpty()) {
            append(", windows=").append(windows)
        }
        if (reservations.isNotEmpty()) {
            append(", reservations=").append(reservations)
        }
        if (weatherless != null) {
            append(", weatherless=").append(weatherless)
        }
        // Shown only when motions exist, and the effective value is shown rather than the raw
        // field.
        if (motions.isNotEmpty()) {
            append(", recenterMinutes=").append(recenterMinutesOrDefault())
        }
        append(')')
    }

    companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val MAX_SLOTS: Int = 1
        const val DEFAULT_RECENTER_MINUTES = 10
    }
}
