/*
 * Turns typed start and end clock times into an epoch-second reservation window inside one night
 * and validates the rest of a reservation draft. Daylight-saving gaps and repeated hours are
 * flagged along the way. buildReservation runs its checks in a fixed order and returns a
 * NoteMarker for the first that fails, or a TimeSpanMarker carrying daylight-saving notes.
 * validateRequest runs it first and checks filter, exposure and defocus fields only once it has a
 * TimeSpanMarker. toRequest goes the other way, turning a stored config into an editable draft,
 * and countChanges compares the reservation arrays of two JSON documents by id. The object holds
 * no mutable state.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.model.ReservationWalls
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object ReservationPlanner {
    /**
     * Time inputs of one draft; the stored epoch seconds come from a saved window, and windowFixed
     * asks for them to be kept instead of being re-derived from the text.
     */
    class ReservationSpec(
        val id: String?,
        val hostTargetId: String?,
        private val date: LocalDate,
        val startText: String,
        val endText: String,
        val useUtc: Boolean,
        val storedStartEpochSec: Long?,
        val storedEndEpochSec: Long?,
        val windowFixed: Boolean,
    )

    /**
     * One or two hour digits, an optional colon, then exactly two minute digits, with whitespace
     * allowed around them: "21:05", "2105" and " 9:05 " match, "7:5" does not. Ranges are checked
     * in parseTime.
     */
    private val TIME_PATTERN = Regex("^\\s*(\\d{1,2}):?(\\d{2})\\s*$")

    /**
     * Fixed to UTC; used for UTC display and for drafts built without a zone.
     */
    private val DISPLAY_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)

    /**
     * Checks run in order: host in registry, night present, both times parse, alignment, end after
     * start, inside the night, then no overlap. The first failure returns a NoteMarker with its
     * reason code.
     */
    fun buildReservation(
        spec: ReservationSpec,
        window: LongRange?,
        zone: ZoneId,
        registryIds: Set<String>,
        otherReservations: List<PlanetWindow>,
    ): SessionMarker {
        val hostId = spec.hostTargetId
        if (hostId == null || hostId !in registryIds) {
            return failureWithReason("no-host", "Choose the target to reserve the time for.")
        }
        val storedStart = spec.storedStartEpochSec
        val storedEnd = spec.storedEndEpochSec
        /**
         * Stored seconds are kept only when windowFixed is set and both ends exist; if either is
         * missing, startFixed is false and both times are re-derived from the text.
         */
        val keepStart = if (spec.windowFixed) storedStart else null
        val keepEnd = if (spec.windowFixed) storedEnd else null
        val startFixed = keepStart != null && keepEnd != null
        /**
         * A fixed window skips the night check, so a saved window still builds on a date with no
         * night; a range whose end is not after its start counts as no night.
         */
        if (!startFixed && (window == null || window.endInclusive <= window.start)) {
            return failureWithReason("no-night", "There is no night to reserve on that date at this site.")
        }
        val reservationZone = if (spec.useUtc) ZoneOffset.UTC else zone
        val startTime =
            parseTime(spec.startText)
                ?: return failureWithReason("bad-start-time", "The start time is not a time such as 21:05.")
        val endTime =
            parseTime(spec.endText)
                ?: return failureWithReason("bad-end-time", "The end time is not a time such as 01:40.")
        /**
         * Window can only be null here when startFixed is true, and the alignments derived from
         * this empty range are then ignored.
         */
        val effectiveWindow =
            window
                ?: LongRange.EMPTY
        val startAlignment = findOffsetCandidate(effectiveWindow, startTime, reservationZone)
        val endAlignment = findOffsetCandidate(effectiveWindow, endTime, reservationZone)
        /**
         * Without windowFixed, the stored seconds still steer alignToOffset when an ambiguous wall
         * time is re-resolved.
         */
        val startSec = if (startFixed) keepStart else alignToOffset(startAlignment, storedStart, reservationZone)
        val endSec = if (startFixed) keepEnd else alignToOffset(endAlignment, storedEnd, reservationZone)
        val startNote =
            if (startFixed) null else describeTime(startAlignment, startSec, startTime, zone)
        val endNote =
            if (startFixed) null else describeTime(endAlignment, endSec, endTime, zone)
        /**
         * Equal ends fail too; for a night of 20:00 to 05:00, typing 23:00 to 22:00 aligns both to
         * the same evening and fails here.
         */
        if (endSec <= startSec) {
            return failureWithWindow("end-not-after-start", "The end must be after the start.", startNote, endNote)
        }
        /**
         * The message shows the night bounds in the reservation zone, so UTC drafts see UTC
         * bounds.
         */
        if (!startFixed && window != null && (startSec < window.start || endSec > window.endInclusive)) {
            return failureWithWindow(
                "outside-night",
                "The window must lie inside the night: ${formatClock(window.start, reservationZone)}\u2013${formatClock(window.endInclusive, reservationZone)} ${if (spec.useUtc) "UTC" else "local time"}.",
                startNote,
                endNote,
            )
        }
        if (!startFixed) {
            // The intervals are treated as half-open, so one reservation ending at 22:00 and
            // another starting at 22:00 do not overlap. An entry with the draft's own id is
            // skipped, so editing a reservation never clashes with its saved self.
            val overlap =
                otherReservations
                    .asSequence()
                    .filter { it.id != spec.id }
                    .firstOrNull { startSec < it.endEpochSec && endSec > it.startEpochSec }
            if (overlap != null) {
                return failureWithWindow(
                    "overlaps-reservation",
                    "That overlaps the reservation for ${overlap.label} ${ReservationWalls.formatRange(overlap.startEpochSec, overlap.endEpochSec)}.",
                    startNote,
                    endNote,
                )
            }
        }
        return SessionMarker.TimeSpanMarker(startSec, endSec, startNote, endNote)
    }

    /**
     * Each failure after buildReservation still carries its start and end notes, so
     * daylight-saving hints stay visible while other fields are wrong.
     */
    fun validateRequest(
        request: ReservationDraft,
        window: LongRange?,
        zone: ZoneId,
        registryIds: Set<String>,
        otherReservations: List<PlanetWindow>,
        darkExposureSteps: List<Int>,
        filterRegistryIds: Set<String>?,
        firstFilterNotice: String?,
        wideExposureSteps: List<Int>?,
        initialDarkSet: Pair<Int?, Int?>?,
    ): SessionMarker {
        val built =
            buildReservation(
                ReservationSpec(
                    request.id,
                    request.hostTargetId,
                    request.date,
                    request.startText,
                    request.endText,
                    request.useUtc,
                    request.storedStartEpochSec,
                    request.storedEndEpochSec,
                    request.windowFixed,
                ),
                window,
                zone,
                registryIds,
                otherReservations,
            )
        if (built !is SessionMarker.TimeSpanMarker) {
            return built
        }
        val startNotice = built.startNote
        val endNotice = built.endNote
        val filter = request.filter
        val start = request.exposureSeconds
        val max = request.maxExposureSeconds
        // The filter is checked only when a registry set is supplied; null means no check.
        if (filter != null && filterRegistryIds != null && filter !in filterRegistryIds) {
            return failureWithDetail("filter-not-in-registry", Notices.filterNotFound(filter), startNotice, endNotice)
        }
        // A caller-supplied notice turns a missing filter into a failure that uses that notice as
        // its message.
        if (filter == null && firstFilterNotice != null) {
            return failureWithDetail("no-default-filter", firstFilterNotice, startNotice, endNotice)
        }
        if (start != null && start !in darkExposureSteps) {
            return failureWithDetail("exposure-not-listed", Notices.exposureNotInDarkSet(start), startNotice, endNotice)
        }
        if (max != null) {
            // The maximum is checked against the wide steps when given, otherwise against the dark
            // steps.
            val wideSteps =
                wideExposureSteps
                    ?: darkExposureSteps
            if (max !in wideSteps) {
                return failureWithDetail("max-exposure-not-listed", Notices.exposureNotInDarkSet(max), startNotice, endNotice)
            }
        }
        // The order check is skipped when start and max equal the initial pair. For example, an
        // initial (300, 120) passes unchanged, but changing max to 150 fails because 300 > 150.
        val needsOrderCheck =
            initialDarkSet == null ||
                (initialDarkSet.first != start || initialDarkSet.second != max)
        if (needsOrderCheck && start != null && max != null && start > max) {
            return failureWithDetail("start-exposure-over-max", Notices.exposureOrderNotice(start, max), startNotice, endNotice)
        }
        if (!isValidDefocus(request.defocusText)) {
            return failureWithDetail(
                "bad-defocus",
                "The defocus is not a whole number of focuser steps, such as 500 or -500.",
                startNotice,
                endNotice,
            )
        }
        return built
    }

    /**
     * Returns null for text that doesn't match or is out of range, such as "24:00" or "12:60";
     * "2105" gives 21:05.
     */
    fun parseTime(text: String): LocalTime? {
        val match = TIME_PATTERN.matchEntire(text) ?: return null
        // The groups hold at most two digits each, so toInt cannot fail here.
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        if (hour !in 0..23 || minute !in 0..59) {
            return null
        }
        return LocalTime.of(hour, minute)
    }

    fun parseInteger(text: String): Int? {
        return text.trim().toIntOrNull()
    }

    /**
     * Blank text means no defocus and is accepted; otherwise it must be a whole integer after
     * trimming.
     */
    fun isValidDefocus(text: String): Boolean {
        return text.isBlank() || parseInteger(text) != null
    }

    fun formatOptionalInt(value: Int?): String {
        // Null becomes empty text, which isValidDefocus accepts back as blank.
        return value?.toString() ?: ""
    }

    /**
     * The evening date is the local date six hours before the night starts. That date and the next
     * two are tried at the typed time, and the first result inside the night wins; otherwise the
     * first at or after that earlier point is used. For a night of 20:00 to 05:00, 01:30 falls on
     * the next day, inside the night, while 12:00 lands on the next day because the same day's
     * 12:00 is before 14:00. Through atZone, a repeated wall time resolves to the earlier offset,
     * and a skipped one moves forward by the gap length.
     */
    fun findOffsetCandidate(
        night: LongRange,
        time: LocalTime,
        zone: ZoneId,
    ): OffsetCandidate {
        // Six hours before the night starts, so the evening date is found even for early starts
        val windowStart = night.start - 21600L
        val nightEvening = Instant.ofEpochSecond(windowStart).atZone(zone).toLocalDate()
        val candidates =
            (0L..2L).map { dayOffset ->
                val wall = nightEvening.plusDays(dayOffset).atTime(time)
                val offsets = zone.rules.getValidOffsets(wall)
                OffsetCandidate(
                    epochSec = wall.atZone(zone).toInstant().epochSecond,
                    ambiguous = offsets.size > 1,
                    skipped = offsets.isEmpty(),
                )
            }
        return candidates.firstOrNull { it.epochSec in night } ?: candidates.first { it.epochSec >= windowStart }
    }

    fun formatClock(epochSec: Long, zone: ZoneId): String {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(Instant.ofEpochSecond(epochSec))
    }

    /**
     * UTC clock first, then the local clock with the zone's short name, separated by a middle dot.
     */
    fun formatClockWithZone(epochSec: Long, zone: ZoneId): String {
        val local = DateTimeFormatter.ofPattern("HH:mm zzz").withZone(zone).format(Instant.ofEpochSecond(epochSec))
        val utc = DISPLAY_FORMAT.format(Instant.ofEpochSecond(epochSec))
        return "$utc UTC · $local"
    }

    /**
     * The stored, second-precise epoch is kept when its minute equals the candidate. For an
     * ambiguous wall time, it is also kept when it matches either valid offset. In a fall-back
     * hour, a saved choice of the later 02:30, one hour after the candidate, is therefore kept.
     */
    private fun alignToOffset(candidate: OffsetCandidate, stored: Long?, zone: ZoneId): Long {
        if (stored == null) {
            return candidate.epochSec
        }
        // floorDiv rounds down for negative epochs too, dropping only the seconds.
        val storedMinute = Math.floorDiv(stored, 60L) * 60L
        if (storedMinute == candidate.epochSec) {
            return stored
        }
        if (!candidate.ambiguous) {
            return candidate.epochSec
        }
        // The candidate used the earlier offset, so this local time equals the typed wall time,
        // and getValidOffsets returns both repeats.
        val wall = Instant.ofEpochSecond(candidate.epochSec).atZone(zone).toLocalDateTime()
        val offsets =
            zone.rules.getValidOffsets(wall).map {
                wall.toInstant(
                    it,
                ).epochSecond
            }
        return if (storedMinute in offsets) stored else candidate.epochSec
    }

    /**
     * No notes are attached because these failures happen before the times are aligned.
     */
    private fun failureWithReason(reason: String, message: String): SessionMarker.NoteMarker {
        return SessionMarker.NoteMarker(
            ReservationMessage(reason, message),
        )
    }

    private fun failureWithDetail(
        reason: String,
        message: String,
        firstNote: String?,
        secondNote: String?,
    ): SessionMarker.NoteMarker {
        return SessionMarker.NoteMarker(
            ReservationMessage(reason, message),
            firstNote,
            secondNote,
        )
    }

    private fun failureWithWindow(
        reason: String,
        message: String,
        firstNote: String?,
        secondNote: String?,
    ): SessionMarker.NoteMarker {
        return SessionMarker.NoteMarker(
            ReservationMessage(reason, message),
            firstNote,
            secondNote,
        )
    }

    /**
     * In an ambiguous case, a chosen minute that differs from the candidate means the later repeat
     * was kept, so the second notice is given. Otherwise the earlier repeat, a skipped time or
     * nothing is described.
     */
    private fun describeTime(
        candidate: OffsetCandidate,
        chosenEpochSec: Long,
        wallTime: LocalTime,
        zone: ZoneId,
    ): String? {
        if (candidate.ambiguous) {
            val minute = Math.floorDiv(chosenEpochSec, 60L)
            if (minute * 60L != candidate.epochSec) {
                return Notices.dstAmbiguousSecond(wallTime.toString(), formatClockWithZone(chosenEpochSec, zone))
            }
        }
        return when {
            candidate.ambiguous -> Notices.dstAmbiguousFirst(wallTime.toString(), formatClockWithZone(candidate.epochSec, zone))
            candidate.skipped -> Notices.dstSkipped(wallTime.toString(), formatClockWithZone(candidate.epochSec, zone))
            else -> null
        }
    }

    /**
     * ISO-8601 text in UTC, ending in Z.
     */
    fun formatInstant(epochSec: Long): String {
        return Instant.ofEpochSecond(epochSec).toString()
    }

    fun parseEpochSeconds(value: String?): Long? {
        return value?.let { Planner.parseEpochSecond(it) }
    }

    /**
     * Returns null when the id, target or either window bound is missing or unparseable, or when
     * the kind isn't "transit". The clock text uses the zone given, or UTC with useUtc set when
     * the zone is null. A predicted mid time marks the window fixed, so buildReservation keeps the
     * stored seconds.
     */
    fun toRequest(
        config: ReservationConfig,
        zone: ZoneId? = null,
        panelDefaultMaxExposureSeconds: Int? = null,
        dateForEpoch: (Long) -> LocalDate,
    ): ReservationDraft? {
        val reservationId =
            config.id
                ?: return null
        val hostId =
            config.targetId
                ?: return null
        val startEpochSec =
            parseEpochSeconds(config.windowStartUtc)
                ?: return null
        val endEpochSec =
            parseEpochSeconds(config.windowEndUtc)
                ?: return null
        if (config.kind != "transit") {
            return null
        }
        val date = dateForEpoch(startEpochSec)
        val startTextOut = zone?.let { formatClock(startEpochSec, it) } ?: DISPLAY_FORMAT.format(Instant.ofEpochSecond(startEpochSec))
        val endTextOut = zone?.let { formatClock(endEpochSec, it) } ?: DISPLAY_FORMAT.format(Instant.ofEpochSecond(endEpochSec))
        return ReservationDraft(
            id = reservationId,
            hostTargetId = hostId,
            date = date,
            startText = startTextOut,
            endText = endTextOut,
            useUtc = zone == null,
            filter = config.filter,
            exposureSeconds = config.exposureSeconds,
            maxExposureSeconds = (config.maxExposureSec ?: panelDefaultMaxExposureSeconds)?.takeIf { it > 0 },
            defocusText = formatOptionalInt(config.defocusSteps),
            note = config.note ?: "",
            storedStartEpochSec = startEpochSec,
            storedEndEpochSec = endEpochSec,
            windowFixed = config.predictedMidUtc != null,
        )
    }

    fun isTransit(config: ReservationConfig): Boolean {
        // Exactly the transit configs that toRequest would mark as not fixed.
        return config.kind == "transit" && config.predictedMidUtc == null
    }

    private fun groupById(
        config: JsonObject?,
        arrayKey: String,
    ): Map<String, JsonObject> {
        // A missing key or a non-array value yields an empty map. Entries that aren't objects or
        // lack a string id are dropped, and with duplicate ids the last one wins.
        val array = config?.get(arrayKey) as? JsonArray ?: JsonArray(emptyList())
        return array
            .mapNotNull { entry ->
                val obj = entry as? JsonObject ?: return@mapNotNull null
                val id =
                    (obj.get("id") as? JsonPrimitive)
                        ?.takeIf { it.isString }
                        ?.content
                id?.let { it to obj }
            }.toMap()
    }

    /**
     * Compares the entries of [arrayKey] by id: new ids not in [serverFingerprint], ids whose entry
     * changed, and ids of [serverFingerprint] that [incoming] no longer has.
     */
    fun countChanges(
        current: JsonObject?,
        incoming: JsonObject?,
        serverFingerprint: Set<String>,
        arrayKey: String = "reservations",
    ): ReservationOverwriteImpact {
        val before =
            groupById(
                current,
                arrayKey,
            )
        val after =
            groupById(
                incoming,
                arrayKey,
            )
        // Added means the id is only in incoming and unknown to the server, so a new id the server
        // already lists is not counted.
        val localOnly =
            after.keys
                .minus(before.keys)
                .minus(
                    serverFingerprint,
                ).size
        val edited =
            after.count { (id, entry) ->
                val old = before[id]
                // JsonObject equality compares contents, so any changed field counts, but key
                // order does not.
                old != null && old != entry
            }
        val removed =
            before.keys
                .minus(
                    after.keys,
                ).count {
                    // Only deletions of ids the server knows are counted; an id absent from both
                    // the server and incoming is ignored.
                    it in serverFingerprint
                }
        return ReservationOverwriteImpact(added = localOnly, edited = edited, deleted = removed)
    }
}
