package com.taldarix.nightfront.model

import com.taldarix.nightfront.astro.Airmass
import com.taldarix.nightfront.astro.AltAzimuth
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.TwilightCalculator
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap
import java.util.Locale

/**
 * The observatory's reservations, judged for a night and turned into the
 * time they wall off from other imaging. Built once by [build].
 *
 * A reservation that cannot be imaged is named in [verdicts] with its cause
 * and practical reason; a reservation that can be imaged walls off [walls].
 */
class ReservationWalls private constructor(

    /** One verdict per reservation, in the config's list order. */
    val verdicts: List<ReservationState>,

    /** Walls of the reservations that can be imaged, by start. */
    val walls: List<NightWindow>,
) {
    /** Full walled time, in seconds. */
    val totalSeconds: Long = walls.sumOf(NightWindow::length)

    /**
     * This is true even when there are verdicts, as long as none were accepted.
     */
    fun isEmpty(): Boolean = walls.isEmpty()

    /** Total seconds by which [walls] overlap [from] to [to]. */
    fun overlapSeconds(from: Long, to: Long): Long = walls.sumOf { it.overlapSeconds(from, to) }

    /** The first wall overlapping [from] to [to], if any. */
    fun wallAt(from: Long, to: Long): NightWindow? =
        walls.firstOrNull { it.overlapSeconds(from, to) > 0 }

    /** The practical reasons behind the verdicts, in config order. */
    fun reasons(): List<String> = verdicts.mapNotNull { state -> state.describe() }

    /**
     * The reservation walling off [from] to [to], as a message naming it;
     * null when nothing is walled there.
     */
    fun conflictMessage(from: Long, to: Long): String? {
        // The walls are sorted by start, so the earliest overlapping wall is named.
        val wall = wallAt(from, to) ?: return null
        return "That time is reserved for ${wall.reservation.hostLabel} " +
            "${formatRange(wall.start, wall.end)}: no other imaging may overlap it."
    }

    override fun toString(): String =
        if (verdicts.isEmpty()) {
            "ReservationWalls(none)"
        } else {
            "ReservationWalls(walled=${walls.size}, verdicts=${verdicts.size})"
        }

    companion object {
        /**
         * Formatting an Instant with a pattern needs a zone. Without it, formatting throws.
         */
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)
        private val DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

        /** The shared empty value: nothing reserved, nothing walled. */
        val EMPTY: ReservationWalls = ReservationWalls(emptyList(), emptyList())

        /** Whether [percent] is known and at least 100. */
        fun reachesHundredPercent(percent: Double?): Boolean = percent != null && percent >= 100.0

        fun formatUtc(epochSec: Long): String = TIME_FORMAT.format(Instant.ofEpochSecond(epochSec))

        fun formatRange(fromEpochSec: Long, toEpochSec: Long): String {
            // The end carries its date only when it falls on another UTC day.
            val sameDay = fromEpochSec.floorDiv(86_400L) == toEpochSec.floorDiv(86_400L)
            val end = if (sameDay) {
                formatUtc(toEpochSec)
            } else {
                DATE_TIME_FORMAT.format(Instant.ofEpochSecond(toEpochSec))
            }
            return "${DATE_TIME_FORMAT.format(Instant.ofEpochSecond(fromEpochSec))}–$end UTC"
        }

        /**
         * Judges [ImagingSession.reservations] for the session's nights and
         * builds the walls. A reservation whose night cannot be found gets a
         * verdict without a cause and walls off nothing.
         */
        fun build(session: ImagingSession): ReservationWalls {
            // No reservations means the shared EMPTY value, not a new instance.
            if (session.reservations.isEmpty()) return EMPTY

            // Night indices refer to this start-sorted order, not to the session's list.
            val nights = session.twilightRanges.sortedBy { range -> range.first }
            val location = session.location
            val nightDates = nights.map { night ->
                runCatching {
                    // A date that cannot be computed becomes null. That night is never matched,
                    // because a non-null anchor date never equals null.
                    TwilightCalculator.localDateOf((night.first + night.last) / 2, location)
                }.getOrNull()
            }

            // Keyed by instance, so entries that compare equal still each keep their own verdict.
            val verdictsByReservation = IdentityHashMap<Reservation, ReservationState>()
            val walls = ArrayList<NightWindow>()
            // Sorting makes first-come-wins deterministic. Ties on start go to the lower
            // reservationId.
            for (reservation in session.reservations.sortedWith(
                compareBy<Reservation>({ it.startEpochSec }, { it.id }),
            )) {
                // The reservation's night is found by the local date of its midpoint, the same
                // rule used for the nights themselves. A window that is empty or inverted falls
                // back to its start.
                val anchor = if (reservation.endEpochSec > reservation.startEpochSec) {
                    (reservation.startEpochSec + reservation.endEpochSec) / 2
                } else {
                    reservation.startEpochSec
                }
                val anchorDate =
                    runCatching { TwilightCalculator.localDateOf(anchor, location) }.getOrNull()
                // With no matching date, the night is null: the verdict has no cause and nothing
                // is walled. If two nights share a date, the first one wins.
                val night = anchorDate?.let { nightDates.indexOf(it).takeIf { index -> index >= 0 } }
                val exclusion =
                    if (night != null) explainExclusion(reservation, nights[night], nightDates[night], session, walls) else null
                val state =
                    ReservationState(
                        reservation,
                        night,
                        exclusion?.first,
                        exclusion?.second,
                    )
                verdictsByReservation[reservation] = state
                if (state.reservedSlot != null && state.infeasibilityReason == null) {
                    val index = night!!
                    walls.add(
                        NightWindow(
                            reservation,
                            index,
                            clampStart(reservation, nights[index], nightDates[index], session),
                            reservation.endEpochSec,
                            nights[index].first,
                        ),
                    )
                }
            }
            // Clamped starts can differ from the reservation starts used for ordering, so the
            // walls are sorted again.
            walls.sortBy { wall -> wall.start }

            // Restores config order. getValue cannot miss, because the loop stored every
            // reservation.
            val verdicts = session.reservations.map { reservation -> verdictsByReservation.getValue(reservation) }
            return ReservationWalls(verdicts, walls)
        }

        fun formatDistinct(value: Double, reference: Double, decimals: Int): Pair<String, String> {
            var digits = decimals
            while (true) {
                // Locale.ROOT keeps '.' as the decimal point whatever the default locale.
                val first = "%.${digits}f".format(Locale.ROOT, value)
                val second = "%.${digits}f".format(Locale.ROOT, reference)
                // Digits are added until the two values read differently, up to 6. For example,
                // 29.96 against 30.0 at one decimal gives "30.0" and "30.0", so two decimals give
                // "29.96" and "30.00".
                if (first != second || digits >= 6) {
                    return first to second
                }
                digits += 1
            }
        }

        /**
         * The target's sample at [atEpochSec]: below-floor and
         * above-max-airmass verdicts; no cause when both pass.
         */
        fun evaluateTarget(
            target: Target,
            atEpochSec: Long,
            maxAirmass: Double,
            session: ImagingSession,
        ): AltitudeProblem {
            val schedule = session.schedule
            val altAz = HorizonCalculator.toAltAz(
                schedule.raDegAt(target, atEpochSec),
                schedule.decDegAt(target, atEpochSec),
                session.location,
                atEpochSec,
            )
            // The altitude floor depends on azimuth.
            val floor = applyCriteria(session.criteria, altAz.azimuth)
            if (altAz.altitude < floor) {
                // The message is built only when asked for.
                return AltitudeProblem(altAz.altitude, "below-altitude-floor") {
                    altitudeFloorMessage(altAz, floor, target, atEpochSec)
                }
            }
            // Airmass is judged only once the altitude floor has passed.
            val airmass = Airmass.airmass(altAz.altitude)
            if (airmass > maxAirmass) {
                return AltitudeProblem(altAz.altitude, "above-max-airmass") {
                    airmassMessage(airmass, maxAirmass, atEpochSec)
                }
            }
            return AltitudeProblem(altAz.altitude, null, null)
        }

        /**
         * The reservation's start within [range]: a reservation already
         * active when the range opens, and starting inside that night's
         * darkness, starts at the range's start; otherwise at its own start.
         */
        private fun clampStart(
            reservation: Reservation,
            range: LongRange,
            date: LocalDate?,
            session: ImagingSession,
        ): Long {
            // Only a reservation that starts before the range and is still active at its opening
            // is moved. All others keep their own start.
            if (reservation.startEpochSec >= range.first || !reservation.isActiveAt(range.first)) {
                return reservation.startEpochSec
            }
            val date = date ?: return reservation.startEpochSec
            val night =
                runCatching {
                    TwilightCalculator.nightSpan(date, session.location, session.criteria.twilightType)
                }.getOrNull() ?: return reservation.startEpochSec
            // The start is moved only if it already lies within darkness. Otherwise it stays
            // before the range and is refused in explainExclusion.
            return if (reservation.startEpochSec >= night.first) range.first else reservation.startEpochSec
        }

        /**
         * Why a visit cannot be planned: its host is not a moving target, it
         * has no readable exposures, or it uses filters switched off for
         * planning; null when none applies.
         */
        private fun explainVisitIssue(
            reservation: Reservation,
            target: Target,
            session: ImagingSession,
        ): Pair<String, String>? {
            // The target's own id is preferred over the id the reservation names.
            val hostId = target.targetId ?: reservation.targetId
            if (session.motions.none { motion -> motion.targetId == hostId }) {
                return "visit-needs-moving-host" to
                    "${target.displayName} is not a comet or asteroid, and a visit is reserved only for one"
            }
            val cycle =
                reservation.visitCycle ?: return "no-exposures" to
                    "it has no exposures this NightFront can read"
            // Each filter is named only once, even if several units use it.
            val disabledFilters = cycle.units.map { unit -> unit.filter }.distinct()
                .filter { filter -> SetMembership.isInSet(filter.name, session.lockedTargetIds) }
            if (disabledFilters.isNotEmpty()) {
                return "filters-off" to
                    "it uses ${disabledFilters.joinToString(" and ")}, which " +
                    "${if (disabledFilters.size == 1) "is" else "are"} switched off for planning"
            }
            return null
        }

        /**
         * The cause and the practical reason a reservation cannot be imaged
         * in [range]; null when it can. [walls] are the walls accepted so far.
         */
        private fun explainExclusion(
            reservation: Reservation,
            range: LongRange,
            date: LocalDate?,
            session: ImagingSession,
            walls: List<NightWindow>,
        ): Pair<String, String>? {
            val criteria = session.criteria
            // Checks run in this order, and the first one that fails gives the verdict.
            if (reservation.kind !in VisitKinds.KINDS) {
                return "unknown-kind" to
                    "its kind \"${reservation.kind}\" is not one this NightFront plans, so it is ignored"
            }
            reservation.otherSite?.let { detail -> return "other-site" to detail }
            if (reservation.hostDisabled) {
                return "host-disabled" to "its host target is disabled"
            }
            val target =
                reservation.host ?: run {
                    val refusal = reservation.hostRefusal
                    return if (refusal != null) {
                        "host-refused" to "its host cannot be planned — $refusal"
                    } else {
                        "no-host" to "its host target (id ${reservation.targetId}) is not in this config"
                    }
                }
            if (reservation.kind == "visit") {
                explainVisitIssue(reservation, target, session)?.let { issue -> return issue }
            }
            if (reservation.endEpochSec <= reservation.startEpochSec) {
                return "window-inverted" to "the window ends before it starts"
            }
            val start = clampStart(reservation, range, date, session)
            // Any part of the window outside the planned range is refused here.
            if (start < range.first || reservation.endEpochSec > range.last) {
                val depth = criteria.twilightType.name.lowercase()
                val darkness =
                    if (date != null) {
                        runCatching { TwilightCalculator.nightSpan(date, session.location, criteria.twilightType) }
                            .getOrNull()
                    } else {
                        null
                    }
                // A window fully inside darkness is blamed on the planned range. Anything else is
                // blamed on darkness.
                return if (darkness != null && start >= darkness.first && reservation.endEpochSec <= darkness.last) {
                    if (start < range.first) {
                        "before-planned-start" to
                            "it starts before the part of the night being planned (from ${formatUtc(range.first)} UTC)"
                    } else {
                        "after-planned-end" to
                            "it runs past the end of the part of the night being planned (to ${formatUtc(range.last)} UTC)"
                    }
                } else {
                    // When darkness cannot be computed, the planned range is shown in its place.
                    val shadowTwilight = darkness ?: range
                    "outside-darkness" to
                        "it runs outside darkness ($depth twilight ${formatUtc(shadowTwilight.first)}" +
                        "–${formatUtc(shadowTwilight.last)} UTC)"
                }
            }
            // Only reservations handled earlier are in [walls]. Because [build] goes by start,
            // then id, the earlier-starting reservation keeps the time and the later one is
            // refused.
            walls.firstOrNull { wall -> wall.overlapSeconds(start, reservation.endEpochSec) > 0 }?.let { wall ->
                return "overlaps-reservation" to
                    "it overlaps the reservation for ${wall.reservation.hostLabel} ${formatRange(wall.start, wall.end)}"
            }
            // The airmass limit is 2.0 when the reservation sets none.
            val maxAirmass = reservation.maxAirmass ?: 2.0
            // Sample every minute, always including the window's end.
            var atEpochSec = start
            while (true) {
                evaluateTarget(target, atEpochSec, maxAirmass, session).toPair()?.let { verdict -> return verdict }
                if (atEpochSec >= reservation.endEpochSec) {
                    break
                }
                // The step is clamped so the final sample lands exactly on the end.
                atEpochSec = minOf(atEpochSec + 60, reservation.endEpochSec)
            }
            // Visits and reservations that allow a meridian flip skip the meridian check.
            if (reservation.kind == "visit") {
                return null
            }
            if (reservation.allowsMeridianFlip) {
                return null
            }
            findMeridianCrossing(target, start, reservation.endEpochSec, session)?.let { next ->
                return "crosses-meridian" to
                    "it crosses the meridian at ${formatUtc(next)} UTC (windows must stay " +
                    "15 min clear of it until " +
                    "NINA's flip timing is known)"
            }
            return null
        }

        /**
         * The target's meridian transit within 15 min of [from] to [to], if
         * any. The hour angle at [from] is turned into seconds at the sidereal
         * rate (degrees per second), and the transits one sidereal day
         * (86164 s) either side are tried as well.
         */
        fun findMeridianCrossing(
            target: Target,
            from: Long,
            to: Long,
            session: ImagingSession,
        ): Long? {
            // Transit time is the hour angle turned into seconds at 360° per sidereal day. For
            // example, 15° / 0.004178 ≈ 3590 s, so a target 15° west of the meridian transited
            // about an hour before [from]. toLong truncates toward zero.
            val transit = from -
                (HorizonCalculator.hourAngle(session.schedule.raDegAt(target, from), session.location, from) /
                    0.004178074622295023).toLong()
            // Candidates are tried earliest first, so the earliest transit within 900 s (15 min)
            // of the window wins.
            return longArrayOf(transit - 86164L, transit, transit + 86164L)
                .firstOrNull { candidate -> candidate >= from - 900L && candidate <= to + 900L }
        }

        private fun altitudeFloorMessage(
            altAz: AltAzimuth,
            floor: Double,
            target: Target,
            atEpochSec: Long,
        ): String {
            val (altitude, minimum) = formatDistinct(altAz.altitude, floor, 1)
            return "${target.displayName} is below the altitude floor at ${formatUtc(atEpochSec)} UTC " +
                "(${altitude}° against $minimum°)"
        }

        private fun airmassMessage(airmass: Double, maxAirmass: Double, atEpochSec: Long): String {
            val (current, maximum) = formatDistinct(airmass, maxAirmass, 2)
            return "the airmass reaches $current at ${formatUtc(atEpochSec)} UTC, above the maximum $maximum"
        }
    }
}
