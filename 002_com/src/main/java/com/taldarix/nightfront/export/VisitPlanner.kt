package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.NightWindow
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import kotlin.ranges.LongRange

/**
 * The reservation of the night window that exactly matches [window], if that reservation is a visit.
 */
internal fun List<NightWindow>.findVisit(window: LongRange): Reservation? {
    // Both ends must match exactly, and the end is compared with the range's inclusive last. Only
    // the first matching window is checked, so a matching window that is not a visit yields null.
    val hit = firstOrNull { it.start == window.first && it.end == window.last } ?: return null
    return hit.reservation?.takeIf { it.kind == "visit" }
}

/**
 * Decides every reservation in the window. Accepted visits carry the lock run they will run;
 * rejected ones carry the reason they are not exported as a visit.
 */
internal fun planReservations(
    schedule: Schedule,
    sequence: ImagingSession,
    window: LongRange,
    settings: ExportSettings,
    filters: List<FilterDefinition>
): List<ReservationOutcome> {
    val windows = findReservedWindows(schedule, window)
    // With no reserved windows there is nothing to decide, so the session's visit windows are
    // never read.
    if (windows.isEmpty()) return emptyList()

    val reservationWindows = sequence.reservationPlan.walls

    return buildList {
        for (w in windows) {
            // A window with no matching visit gets no outcome at all, neither accepted nor
            // rejected.
            val reservation = reservationWindows.findVisit(w) ?: continue

            // Only an explicit false rejects here; mayStartEarly below is set only on an explicit
            // true.
            if (settings.importerBuildsReservedVisit == false) {
                add(ReservationOutcome.Rejected(w, reservation,
                    "the rig's NINA plugin did not say it can run a reserved visit (an older plugin)"))
                continue
            }

            // A visit with no lock run under its reservation id is reported as having no exposure
            // that fits.
            val plan = sequence.visitLockRuns[reservation.id]
            if (plan == null) {
                add(ReservationOutcome.Rejected(w, reservation,
                    "not one of its exposures fits in the window after the slew"))
                continue
            }

            // Every filter the visit's cycle uses must be one of the given filters.
            val night = filters.map { it.name.lowercase() }.toSet()
            // Names are compared lowercased on both sides. A visit with no cycle or no units
            // passes, and only the first missing filter is reported.
            val absent = reservation.visitCycle?.units?.firstOrNull { it.filter.name.lowercase() !in night }
            if (absent != null) {
                add(ReservationOutcome.Rejected(w, reservation, FilterMessages.describeMissingFilter(absent.filter.name)))
                continue
            }

            // Only the slots that interrupt imaging are carried over into the visit's lock run.
            val built = LockRun(plan.target, plan.slots.filter { isInterrupting(it) }, plan.firstImagingEpochSec)
            add(ReservationOutcome.Accepted(
                window = w,
                target = reservation,
                plan = built,
                mayStartEarly = settings.importerBuildsReservedVisit == true
            ))
        }
    }
}

/**
 * The lock runs in the window, with the accepted visits' lock runs merged in and sorted by their
 * first slot, together with every reservation outcome.
 */
internal fun planSchedule(
    schedule: Schedule,
    sequence: ImagingSession,
    window: LongRange,
    settings: ExportSettings,
    filters: List<FilterDefinition>
): VisitPlan {
    val plain = sortedSlotsInWindow(schedule, window)

    val ours = planReservations(schedule, sequence, window, settings, filters)

    val accepted = ours.filterIsInstance<ReservationOutcome.Accepted>()
    if (accepted.isEmpty()) return VisitPlan(plain, ours)
    // sortedBy is stable, so on equal first-slot starts the plain lock runs stay ahead of the
    // visit lock runs.
    return VisitPlan((plain + accepted.map { it.plan }).sortedBy { it.firstSlotStart() }, ours)
}

/** The line the screen shows for one reservation — the window, what it carries, and why. */
internal fun describeReservation(
    entry: ReservationOutcome,
    schedule: Schedule,
    sequence: ImagingSession,
    window: LongRange,
    registry: TargetRegistry
): String {
    // The label starts at the reservation's start, which may be earlier than the window, but ends
    // at the window's last second.
    val walls = "${entry.name} reserved ${ReservationWalls.formatUtc(entry.start)}" +
        "–${ReservationWalls.formatUtc(entry.window.last)} UTC"
    return when (entry) {
        is ReservationOutcome.Accepted -> {
            val cycle = entry.target.visitCycle!!
            val recentring = registry.entryFor(entry.plan.target) is TargetEntry.Scheduled
            val basis = if (recentring) "Orbitals"
                        else "re-centered every ${sequence.recenterMinutes} min"
            val release = if (entry.mayStartEarly) ""
                          else "; it may start early if the targets before it end early"
            "$walls: cycles ${describeSequence(cycle)} ($basis)$release"
        }
        is ReservationOutcome.Rejected ->
            "$walls: not exported as a visit — ${entry.reason} — so " +
            schedule.describeWindowState(window, entry.window, entry.start)
    }
}

/**
 * Whether a slot is kept in a visit's lock run: imaging, dithers, meridian flips, slews and
 * recentres.
 */
internal fun isInterrupting(s: ScheduleSlot): Boolean =
    s.isImaging || s.type == SlotType.DITHER || s.type == SlotType.MERIDIAN_FLIP
        || s.type == SlotType.SLEW || s.type == SlotType.RECENTER

/**
 * The cycles to install for an accepted visit's lock run, built from the visit's cycle and its
 * filter plans.
 */
internal fun buildCycles(
    accepted: ReservationOutcome.Accepted,
    plan: LockRun
): FilterSchedule? {
    // An accepted visit must carry both a cycle and filter plans, or !! throws.
    val cycle  = accepted.target.visitCycle!!
    val phases = accepted.target.filterPlans!!
    return buildSchedule(cycle, phases, plan) { accepted.durationWithDelays(it) }
}

/**
 * Imaging time of the visit's slots that start strictly before `beforeEpochSec`, wrapped by the
 * visit's cycle from the reservation's filter plan start phase.
 */
private fun ReservationOutcome.Accepted.durationWithDelays(beforeEpochSec: Long): Long {
    val cycle   = target.visitCycle!!
    val phases  = target.visitStartPhase.toLong()
    // Sums subframe counts, not seconds. For example, imaging slots of 10 subframes at 100 and 5
    // at 200, with a limit of 200, give 10, because 200 is not strictly before.
    return cycle.wrapModulo(phases, plan.slots.sumOf { slot ->
        if (slot.isImaging && slot.startEpochSec < beforeEpochSec) slot.numSubframes.toLong() else 0L
    })
}
