package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.SetMembership

/**
 * Helpers around the session's switched-off filter set (lockedTargetIds): planning masks,
 * reserved-window notes, and the nothing-to-plan reason.
 */
object SchedulePlanner {
    /** Whether [plan]'s name counts as a member of [disabled]. */
    fun matchesFilters(plan: FilterPlan, disabled: Set<String>): Boolean {
        return SetMembership.isInSet(plan.filter.name, disabled)
    }

    /**
     * A bin with a block on a switched-off filter comes back with only its enabled blocks
     * (and their moon separations). When no bin loses a block, [bins] itself is returned.
     */
    fun maskSwitchedOff(bins: List<BinInfo>, disabled: Set<String>): List<BinInfo> {
        if (disabled.isEmpty()) return bins
        // Scanning first lets the common case return the input list itself, with no copying.
        val anyMasked = bins.any { bin -> bin.validBlocks.any { it.filterPlan.filter.name in disabled } }
        if (!anyMasked) return bins
        // Bins that lose no block are kept as the same objects; only affected bins are copied.
        return bins.map { bin ->
            if (bin.validBlocks.none { it.filterPlan.filter.name in disabled }) bin else bin.copy(
                validBlocks = bin.validBlocks.filter { it.filterPlan.filter.name !in disabled },
                moonSeparationDeg = bin.moonSeparationDeg.filterKeys {
                    // The moon-separation map is keyed by block, so entries for dropped blocks go
                    // too, and its keys stay in step with validBlocks.
                    it.filterPlan.filter.name !in disabled
                },
            )
        }
    }

    /** [bins] masked with the session's own switched-off set. */
    fun maskForPlanning(session: ImagingSession, bins: List<BinInfo>): List<BinInfo> {
        return maskSwitchedOff(bins, session.lockedTargetIds)
    }

    /** The planning mask, the scoring mask and the unmasked bins of one planning pass. */
    class PlanningResult(
        val planning: List<BinInfo>,
        val scoring: List<BinInfo>,
        val unmasked: List<BinInfo>,
    )

    /**
     * Masks [bins] for planning against the session's set and for scoring against
     * [scoringDisabled]. When both sets are equal, the planning mask is reused for scoring.
     */
    fun planningResult(
        session: ImagingSession,
        bins: List<BinInfo>,
        scoringDisabled: Set<String>,
    ): PlanningResult {
        val planning = maskForPlanning(session, bins)
        /**
         * This compares the sets by content. When they are equal, scoring and planning are the
         * same list instance.
         */
        val scoring =
            if (scoringDisabled == session.lockedTargetIds) planning
            else maskSwitchedOff(bins, scoringDisabled)
        return PlanningResult(planning, scoring, bins)
    }

    /**
     * An unsolvable-reason string when the session's set switched off every filter
     * with work left, or null otherwise. Completed filters don't count.
     */
    fun planningBlockReason(session: ImagingSession): String? {
        val disabled = session.lockedTargetIds
        if (disabled.isEmpty()) return null
        // Only filters with work left count.
        val all = session.targets.flatMap { it.filters.filter { f -> f.desiredIntegrationSeconds > 0 } }
        // No work left at all returns null, so finished sessions are never reported as blocked.
        // One enabled filter with work left is enough to plan. For example, work left on Ha and
        // OIII with only Ha switched off gives null.
        if (all.isEmpty() || all.any { !disabled.contains(it.filter.name) }) return null
        // distinct() is needed because the same filter name can appear under several targets.
        return "Nothing to plan: every filter with work left is switched off for planning (" +
                all.map { it.filter.name }.distinct().sorted().joinToString(", ") + ")."
    }

    /**
     * Switched-off filter names that still show up in the schedule's active slots or in
     * the session's reserved windows, distinct and sorted.
     */
    fun collectFilterNames(schedule: Schedule, session: ImagingSession, disabled: Set<String>): List<String> {
        if (disabled.isEmpty()) return emptyList()
        val fromSlots = schedule.slots
            .filter { it.isImaging }
            .mapNotNull { it.block?.filterPlan?.filter?.name }
        val fromWindows = session.reservationPlan.walls
            .mapNotNull { it.reservation.effectiveFilterName }
        // Slot and window names are merged before filtering, so a name found in both appears only
        // once.
        return (fromSlots + fromWindows)
            .filter { it in disabled }
            .distinct()
            .sorted()
    }

    /**
     * One note per reserved window before [silentAfter] whose filter is switched off
     * for planning.
     */
    fun reservedWindowNotes(session: ImagingSession, silentAfter: Int = Int.MAX_VALUE): List<String> {
        val disabled = session.lockedTargetIds
        if (disabled.isEmpty()) return emptyList()
        // The default silentAfter keeps every window whose position is below Int.MAX_VALUE.
        return session.reservationPlan.walls
            .filter { it.nightIndex < silentAfter }
            .mapNotNull { win ->
                val r = win.reservation
                // Windows with no effective filter name, or with an enabled one, produce no note.
                val filter = r.effectiveFilterName?.takeIf { it in disabled } ?: return@mapNotNull null
                "reserved for ${r.hostLabel} ${ReservationWalls.formatRange(r.startEpochSec, r.endEpochSec)} — its filter $filter is switched off for planning: the window stays reserved, but switch $filter on or change the reservation's filter before it is imaged"
            }
    }
}
