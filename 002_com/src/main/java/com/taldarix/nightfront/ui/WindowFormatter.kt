package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PlanetDesignations
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.transit.NightPlan
import com.taldarix.nightfront.transit.TransitPredictor
import com.taldarix.nightfront.transit.TransitSchedule
import com.taldarix.nightfront.ui.sky.SkyMapText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Renders engine results into the UI's strings. Times are shown in UTC and in the
 *  observatory's zone, each with a day marker when they fall on a later date. */
object WindowFormatter {
    /**
     * The formatter is immutable, so this one instance serves every zone through withZone.
     */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

    /** Key of a row: the planet's code and the transit's epoch. */
    fun rowKey(c: TransitSchedule) = "${c.record.elements.planetCode}#${c.startMillis}"

    /** One row per candidate of the night; none when the plan has no dark time. Day
     *  markers count from the start of the dark time. */
    fun buildRows(
        plan: NightPlan,
        observatoryZone: ZoneId,
        existingWindows: List<PlanetWindow>,
        directiveSec: Long,
    ): List<TripDetails> {
        // Day markers need the dark range's start to count from, so a plan without dark time
        // yields no rows.
        val dark = plan.darkRange ?: return emptyList()
        return plan.candidates.map { candidate ->
            buildRow(candidate, dark.first, observatoryZone, existingWindows, directiveSec)
        }
    }

    private fun buildRow(
        candidate: TransitSchedule,
        darkStart: Long,
        observatoryZone: ZoneId,
        wins: List<PlanetWindow>,
        directiveSec: Long,
    ): TripDetails {
        val elements = candidate.record.elements
        val clockBlock = TransitPredictor.windowOverReason(candidate.offsetMillis, directiveSec)
        // Only a complete window that the clock does not cut off is checked against reservations.
        val reservable = candidate.folded && clockBlock == null
        val blockedBy = if (reservable) blockingReservation(candidate, wins) else null
        // Both keys must be non-null, so a reservation without a planet key never counts as this
        // planet's own, even when the planet code is null too.
        val blockedByMine = blockedBy != null &&
            blockedBy.planetKey != null && blockedBy.planetKey == elements.planetCode

        // A planet blocked by its own reservation carries no banner.
        val bannerReason = when {
            // A clock cut-off outranks the incomplete-window note, which in turn outranks any
            // overlap.
            clockBlock != null -> clockBlock.second
            !candidate.folded -> candidate.note
            blockedByMine -> null
            blockedBy != null -> TransitText.describeOverlap(
                blockedBy.label,
                ReservationWalls.formatRange(
                    blockedBy.startEpochSec,
                    blockedBy.endEpochSec,
                ),
            )
            else -> null
        }
        // A row is reservable only when it is complete, not cut off, and free of every
        // reservation, including its own.
        val canReserve = reservable && blockedBy == null

        // An incomplete row is checked against reservations through its resolved transit.
        val preferred = if (!candidate.folded && clockBlock == null) candidate.extensionSchedule() else null
        val preferredBlock = preferred?.let { blockingReservation(it, wins) }
        val preferredMine = preferredBlock != null &&
            preferredBlock.planetKey != null &&
            preferredBlock.planetKey == elements.planetCode
        val preferredFree = preferred != null && preferredBlock == null

        val formatClock: (Long) -> String = { formatTimes(it, darkStart, observatoryZone).local }

        // An own reservation is checked first, so a row blocked only by itself reads "Already
        // reserved" rather than "Overlaps a reservation".
        val status = when {
            blockedByMine || preferredMine -> "Already reserved"
            canReserve -> "Can reserve"
            blockedBy != null -> "Overlaps a reservation"
            clockBlock != null -> TransitText.blockReason(clockBlock.first, clockBlock.second)
            else -> TransitText.withFloorClip(
                TransitText.blockReason(candidate.label, candidate.note),
                candidate.extension,
                formatClock,
            )
        }

        // Observable rounds the fraction to a whole percent, e.g. 0.874 gives "87 %". Locale.ROOT
        // keeps a decimal point in every locale.
        return TripDetails(
            key = rowKey(candidate),
            candidate = candidate,
            planetName = elements.planetName,
            hostName = elements.hostName,
            observable = "${Math.round(candidate.impactParameter * 100)} %",
            ingress = formatTimes(candidate.endMillis, darkStart, observatoryZone),
            mid = formatTimes(candidate.stepMillis, darkStart, observatoryZone),
            egress = formatTimes(candidate.windowMillis, darkStart, observatoryZone),
            window = formatWindow(candidate, darkStart, observatoryZone),
            maxAlt = "${Math.round(candidate.radiusRatio)}°",
            depthDisplay = elements.depthMmag?.let { String.format(Locale.ROOT, "%.1f mmag", it) } ?: "—",
            hostVMag = elements.hostVMag?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "—",
            priority = elements.exoClockPriority?.takeIf(String::isNotBlank) ?: "—",
            status = status,
            banner = if (preferredMine) null else bannerReason,
            canReserve = canReserve,
            preferredFree = preferredFree,
            alreadyReserved = preferredMine,
        )
    }

    /** The reservation that overlaps the candidate's window, preferring one of the same
     *  planet over exactly that window, then any of the same planet, then any other. */
    fun blockingReservation(candidate: TransitSchedule, windows: List<PlanetWindow>): PlanetWindow? {
        // The comparisons are strict: a reservation ending exactly at setup, or starting exactly
        // at the end, does not overlap.
        val overlapping = windows.filter {
            it.startEpochSec < candidate.offsetMillis && it.endEpochSec > candidate.spanMillis
        }
        val code = candidate.record.elements.planetCode
        // Ties within each tier go to the first reservation in list order.
        return overlapping.firstOrNull {
            it.planetKey == code && it.startEpochSec == candidate.spanMillis && it.endEpochSec == candidate.offsetMillis
        }
            ?: overlapping.firstOrNull { it.planetKey == code }
            ?: overlapping.firstOrNull()
    }

    /** E.g. "01:04 – 05:46 EST": the window with the observatory zone's code. */
    private fun formatWindow(candidate: TransitSchedule, directiveSec: Long, observatoryZone: ZoneId): String {
        // The zone code is taken at the window's start, so a daylight-saving change inside the
        // window shows the starting code.
        val zoneCode = DateTimeFormatter.ofPattern("zzz")
            .withZone(observatoryZone)
            .format(Instant.ofEpochSecond(candidate.spanMillis))
        val start = formatTimes(candidate.spanMillis, directiveSec, observatoryZone).local
        val end = formatTimes(candidate.offsetMillis, directiveSec, observatoryZone).local
        return "$start – $end $zoneCode"
    }

    /** How the window deals with timing uncertainty: a measured drift corrects it,
     *  otherwise a stated uncertainty widens it. */
    fun interpretUncertainty(candidate: TransitSchedule): String {
        val drift = candidate.record.elements.driftMin
        if (drift != null) {
            // The sign is always shown, e.g. 1.5 gives "+1.5" and -2.34 gives "-2.3".
            return String.format(
                Locale.ROOT,
                "Corrected by ExoClock's measured drift of %+.1f min; not widened — the setup time covers what remains",
                drift,
            )
        }
        val uncertainty = candidate.noiseLevel
        if (uncertainty != null) {
            // The uncertainty is held in seconds, e.g. 90 gives "± 1.5 min".
            return String.format(
                Locale.ROOT,
                "± %.1f min, already added to both sides of the window",
                uncertainty / 60.0,
            )
        }
        return "None stated, so the window is not widened"
    }

    /** Where the orbit came from and the elements the prediction used. */
    fun describeOrbit(candidate: TransitSchedule): String {
        val elements = candidate.record.elements
        val drift = elements.driftMin?.let { String.format(Locale.ROOT, " (catalog T0 %+.1f min drift)", it) } ?: ""
        // The T0 shown is the drift-corrected one. Locale.ROOT groups the epoch with commas, e.g.
        // 12345 gives "12,345".
        return String.format(
            Locale.ROOT,
            "${candidate.record.source}, fetched ${candidate.record.fetchedDate} · T0 %.5f BJD_TDB" + drift +
                " · P %.8f d · epoch %,d",
            elements.driftCorrectedT0,
            elements.periodDays,
            candidate.startMillis,
        )
    }

    /** Designation and catalog coordinates, plus the host's V magnitude when known. */
    fun describeCoordinates(candidate: TransitSchedule): String {
        val elements = candidate.record.elements
        val bright = elements.hostVMag?.let { String.format(Locale.ROOT, " · V %.1f", it) } ?: ""
        return PlanetDesignations.designationOf(elements) + " · " +
            SkyMapText.formatRightAscension(elements.raDeg) + " " +
            SkyMapText.formatDeclination(elements.decDeg) + bright
    }

    /** The window's clocks in order: setup, baseline, ingress, egress and end. */
    fun describeTimeline(candidate: TransitSchedule, observatoryZone: ZoneId, directiveSec: Long): String {
        // The baseline starts ten minutes after setup.
        val baseline = candidate.spanMillis + 600L
        // Every clock takes its day marker from directiveSec.
        return "setup ${formatEpochTime(candidate.spanMillis, directiveSec, observatoryZone)} · " +
            "baseline ${formatEpochTime(baseline, directiveSec, observatoryZone)} · " +
            "ingress ${formatEpochTime(candidate.endMillis, directiveSec, observatoryZone)} · " +
            "egress ${formatEpochTime(candidate.windowMillis, directiveSec, observatoryZone)} · " +
            "end ${formatEpochTime(candidate.offsetMillis, directiveSec, observatoryZone)}"
    }

    private fun formatEpochTime(millis: Long, directiveSec: Long, observatoryZone: ZoneId): String =
        formatTimes(millis, directiveSec, observatoryZone).local

    /** Null when the target does not cross the meridian during the window. */
    fun describeMeridianFlip(candidate: TransitSchedule, observatoryZone: ZoneId, directiveSec: Long): String? =
        candidate.extraMillis?.let { crossing ->
            "crosses at ${formatTimes(crossing, directiveSec, observatoryZone).local}; NINA's meridian flip may run during the window"
        }

    fun formatTime(millis: Long, directiveSec: Long, observatoryZone: ZoneId): String =
        formatTimes(millis, directiveSec, observatoryZone).local

    /**
     * The value is read as epoch seconds. UTC and local each get their own day marker, so the two
     * can differ, e.g. one shows "+1" and the other none.
     */
    fun formatTimes(millis: Long, directiveSec: Long, observatoryZone: ZoneId): TimePair {
        val utc = Instant.ofEpochSecond(millis)
        val utcFormatted = TIME_FORMAT.withZone(ZoneId.of("UTC")).format(utc) +
            dayOffset(millis, directiveSec, ZoneId.of("UTC"))
        val localFormatted = TIME_FORMAT.withZone(observatoryZone).format(utc) +
            dayOffset(millis, directiveSec, observatoryZone)
        return TimePair(utc = utcFormatted, local = localFormatted)
    }

    /**
     * Dates are compared in the given zone. With a start on day 1 and an event at 01:04 on day 2,
     * this gives " +1". The same or an earlier date gives "".
     */
    private fun dayOffset(millis: Long, directiveSec: Long, observatoryZone: ZoneId): String {
        val zero = Instant.ofEpochSecond(directiveSec).atZone(observatoryZone).toLocalDate()
        val event = Instant.ofEpochSecond(millis).atZone(observatoryZone).toLocalDate()
        val days = ChronoUnit.DAYS.between(zero, event)
        return if (days > 0) " +$days" else ""
    }

}
