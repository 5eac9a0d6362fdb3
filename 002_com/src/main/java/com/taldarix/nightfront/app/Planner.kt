package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.DeltaT
import com.taldarix.nightfront.astro.FieldGeometry
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.ephemeris.EarthHeliocentricPosition
import com.taldarix.nightfront.ephemeris.OrbitalElements
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MotionModel
import com.taldarix.nightfront.model.OffsetMode
import com.taldarix.nightfront.model.OrbitalTrack
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetWindow
import com.taldarix.nightfront.model.TailOffsetTrack
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import com.taldarix.nightfront.model.toFixedPosition
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.scheduler.FeasibilityReport
import com.taldarix.nightfront.scheduler.SkipReason
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.tan

/**
 * Planning helpers for moving targets: building their orbits, judging
 * fast movers and stale elements, fencing date windows to the nights
 * the elements hold for, and forecasting nights.
 */
object Planner {

    /**
     * Builds the orbital track for a motion config, or returns why it
     * cannot be built.
     */
    fun buildOrbit(cfg: MotionConfig, location: Location): Pair<OrbitalTrack?, String?> {
        // Without elements there is nothing to propagate, so the spec is reported rather than
        // failing later.
        val e = cfg.elements ?: return null to "its motion has no orbital elements"
        val epoch = e.epochJdTdb
        val ecc = e.e
        val inc = e.i
        val omega = e.om
        val peri = e.w
        // Every missing element is listed, so one message names all the gaps at once.
        val missing = listOfNotNull(
            "epochJdTdb".takeIf { epoch == null },
            "e".takeIf { ecc == null },
            "i".takeIf { inc == null },
            "om".takeIf { omega == null },
            "w".takeIf { peri == null },
        )
        if (missing.isNotEmpty()) {
            return null to "its orbital elements have no ${missing.joinToString(", ")}"
        }
        val built = try {
            // The a-and-ma form is used only for a non-comet kind on a closed orbit (e < 1), where
            // a mean anomaly is defined; every other case needs q and tp.
            val canUseCometLaw = cfg.kind != "comet" &&
                    e.a != null &&
                    e.ma != null &&
                    ecc!! < 1.0
            if (canUseCometLaw) {
                OrbitalElements.fromMeanAnomaly(
                    epoch!!, e.a!!, ecc, inc!!, omega!!, peri!!, e.ma!!,
                )
            } else {
                // The `?: return` inside the arguments leaves the whole function with a reason
                // when q or tp is absent, before any element object is built.
                OrbitalElements(
                    epoch!!, e.q ?: return null to
                            "its orbital elements have neither q and tp nor a and ma",
                    ecc!!, inc!!, omega!!, peri!!, e.tp ?: return null to
                            "its orbital elements have neither q and tp nor a and ma",
                )
            }
        } catch (error: Throwable) {
            // Any throw while building the elements, including a failed `!!`, becomes a reason
            // carrying the throwable's message.
            return null to "its orbital elements are not usable (${error.message})"
        }
        // Only the three angles are checked for being finite here; the propagation check below
        // catches the rest.
        if (!listOf(built.inclinationDeg, built.ascendingNodeDeg, built.argPerihelionDeg)
                .all(Double::isFinite)
        ) {
            return null to "its orbital elements are not finite"
        }
        val track = OrbitalTrack(
            built.epochJdTdb, built.perihelionAu, built.eccentricity, built.inclinationDeg,
            built.ascendingNodeDeg, built.argPerihelionDeg, built.perihelionJdTdb, location,
        )
        // A trial propagation at the track's own epoch; a throw or a non-finite RA or Dec rejects
        // the orbit, so a returned track has been shown to yield one finite position.
        return runCatching { track.stateAt(track.epochMillis()) }
            .getOrNull()
            ?.takeIf { it.raDeg.isFinite() && it.decDeg.isFinite() }
            ?.let { track to null }
            ?: (null to "its orbit cannot be propagated")
    }

    /**
     * Applies a stored tail offset over a comet's orbital track; the
     * motion is returned unchanged when the offset is missing or not
     * finite or the motion has no orbital track.
     */
    fun applyTailOffset(motion: MotionModel, offset: TailOffsetConfig?): MotionModel {
        // The separation must be finite and above 0; a missing angle counts as 0° from the tail.
        val separationArcsec = offset?.separationArcsec
            ?.takeIf { it.isFinite() && it > 0.0 } ?: return motion
        val angleFromTailDegrees = offset.angleFromTailDeg ?: 0.0
        if (!angleFromTailDegrees.isFinite()) return motion
        // Only an orbital track can carry a tail offset; any other motion comes back as it was.
        return if (motion is OrbitalTrack) {
            TailOffsetTrack(motion, separationArcsec, angleFromTailDegrees)
        } else {
            motion
        }
    }

    /**
     * Checks each target spec for planning, reporting the ones that
     * could not be planned and why, and collects each plannable spec's
     * orbit and date window.
     */
    fun planTargets(
        targets: List<TargetSpec>,
        location: Location,
    ): ObservationSchedule {
        // Ids are counted over every spec, moving or not, so a moving spec is blocked when any
        // other spec shares its id.
        val ids = targets.mapNotNull { it.targetId }
        val idCounts = ids.groupingBy { it }.eachCount()
        val unplanned = mutableListOf<String?>()
        val tracks = mutableListOf<OrbitalTrack?>()
        val windows = mutableListOf<List<TargetWindow>>()
        // Every spec adds exactly one entry to each list, blocked or not, so the four lists stay
        // index-aligned with `targets`.
        for (target in targets) {
            var blockade: String? = null
            var track: OrbitalTrack? = null
            var targetWindows: List<TargetWindow> = emptyList()
            // A spec without motion is never blocked: it gets a null note, a null track and no
            // windows.
            if (target.hasMotionOrWindow()) {
                val kindNoun = if (target.motion != null) {
                    "a comet or asteroid"
                } else {
                    "a target with a date window"
                }
                val targetId = target.targetId
                when {
                    targetId == null ->
                        blockade = "$kindNoun needs a targetId to be planned, " +
                                "and it has none"
                    (idCounts[targetId] ?: 0) > 1 ->
                        blockade = "its targetId $targetId is shared with another target"
                }
                if (blockade == null && target.motion != null) {
                    val (orbit, orbitBlockade) = buildOrbit(target.motion, location)
                    track = orbit
                    blockade = orbitBlockade
                }
                // A window is checked only when at least one end is given; a missing end stays
                // open as Long.MIN_VALUE or Long.MAX_VALUE.
                if (blockade == null &&
                    (target.windowStartUtc != null || target.windowEndUtc != null)) {
                    val startArcsec = target.windowStartUtc?.let { parseEpochSecond(it) }
                        ?: Long.MIN_VALUE
                    val endArcsec = target.windowEndUtc?.let { parseEpochSecond(it) }
                        ?: Long.MAX_VALUE
                    // Unparseable text is rejected before the ends are compared, because a failed
                    // parse falls back to an open bound and would otherwise pass as an open-ended
                    // window.
                    when {
                        (target.windowStartUtc != null &&
                                parseEpochSecond(target.windowStartUtc) == null) ||
                                (target.windowEndUtc != null &&
                                        parseEpochSecond(target.windowEndUtc) == null) ->
                            blockade = "its date window " +
                                    "(\"${target.windowStartUtc}\" to \"${target.windowEndUtc}\") " +
                                    "is not ISO-8601 UTC instants such as 2026-10-21T00:00:00Z"
                        // Equal ends are rejected as well, since a window must have a positive
                        // span.
                        endArcsec <= startArcsec ->
                            blockade = "its date window ends before it starts"
                        else -> targetWindows =
                            listOf(TargetWindow(target.targetId!!, startArcsec, endArcsec))
                    }
                }
            }
            unplanned.add(
                if (blockade != null) {
                    "${target.label} is left out of planning: $blockade."
                } else {
                    null
                },
            )
            // A blocked moving target has no orbit and no window, so
            // it can neither reposition a frame nor fence an exposure.
            tracks.add(if (blockade == null) track else null)
            windows.add(if (blockade == null) targetWindows else emptyList())
        }
        return ObservationSchedule(
            specs = targets,
            refusals = unplanned,
            tracks = tracks,
            windowsBySpec = windows,
        )
    }

    /** The start of the night's dark span, else the next day's local midnight. */
    fun nightStartEpoch(
        date: LocalDate,
        location: Location,
        criteria: TwilightType,
    ): Long =
        runCatching {
            // A failed calculation or an empty span (no dark time that date) falls back to the
            // next day's local midnight.
            TwilightCalculator
                .nightSpan(date, location, criteria)
        }
            .getOrNull()
            ?.takeIf { it.last > it.first }
            ?.first
            ?: date.plusDays(1).atStartOfDay(resolveZoneId(location)).toEpochSecond()

    /**
     * Describes a moving target as a deep-sky object at its position
     * at [nightEpochSecond].
     */
    fun describeTarget(
        displayName: String?,
        objectDesignation: String?,
        targetIndex: Int?,
        label: String?,
        magnitude: Double?,
        diameterArcmin: Double?,
        schedule: MotionConfig,
        track: OrbitalTrack,
        nightEpochSecond: Long,
    ): DeepSkyObject {
        // Placeholder values fill whatever the caller leaves null; RA and Dec always come from the
        // track at the given epoch.
        val position = track.stateAt(nightEpochSecond)
        return DeepSkyObject(
            catalog = objectDesignation ?: "SBDB",
            id = targetIndex ?: 0,
            name = displayName ?: schedule.designation ?: "Moving target",
            raDeg = position.raDeg,
            decDeg = position.decDeg,
            type = label ?: schedule.kind ?: "",
            magnitude = magnitude,
            sizeArcmin = diameterArcmin,
        )
    }

    /**
     * Judges the plan's moving targets: ones that move too fast across
     * a bin or whose elements' epoch lies too far from every night are
     * dropped from the plan with a note; the rest get notes on their
     * position uncertainty and on their tail offsets.
     */
    fun planSchedule(
        criteria: ImagingSession,
        fieldShortSideDeg: Double?,
        refreshedIds: Set<String>,
        tailOffsets: Map<String, TailOffsetConfig>,
        frame: FieldGeometry.Frame?,
        unreadableOffsetIds: Set<String>,
    ): CometFieldOptions {
        // With no motions nothing can be blocked or noted, so the criteria pass through as they
        // are.
        if (criteria.motions.isEmpty()) {
            return CometFieldOptions(criteria, emptySet(), emptyMap(), emptyMap())
        }
        val schedule = criteria.schedule
        val step = criteria.criteria.timeBinMinutes * 60L
        // The mover ceiling: 10 % of the field's short side per 20
        // minutes, scaled to one bin; a 1° field stands in when the
        // rig states no optics.
        val knownFieldDeg = fieldShortSideDeg?.takeIf { it.isFinite() && it > 0.0 }
        // Example: a 2° field and a 300 s bin give 0.1 × 2 × 300 / 1200 = 0.05°, i.e. 3′ per bin.
        val tooFastAlongTrackDeg = 0.1 * (knownFieldDeg ?: 1.0) * (step / 1200.0)
        // Nights are scanned in time order.
        val night = criteria.twilightRanges.sortedBy { it.first }

        // Each id maps to the first target found, and direct targets come before reservation
        // hosts; only ids that have a motion are kept.
        val targetsById = LinkedHashMap<String, Target>()
        for (target in criteria.targets) {
            val id = target.targetId ?: continue
            if (criteria.motions.any { it.targetId == id }) targetsById.putIfAbsent(id, target)
        }
        for (reservation in criteria.reservations) {
            val target = reservation.host ?: continue
            val id = target.targetId ?: continue
            if (criteria.motions.any { it.targetId == id }) targetsById.putIfAbsent(id, target)
        }

        val fastIds = LinkedHashSet<String>()
        val twoFixReasons = LinkedHashMap<String, String>()
        val fieldAnnotation = knownFieldDeg?.let { "10 % of the field's ${formatAngle(it)} short side" }
            ?: "10 % of a ${formatAngle(1.0)} field, assumed because " +
                "the rig states no optics"
        // 1. Targets that travel more than the ceiling within one bin.
        for ((id, target) in targetsById) {
            var maxStepDeg = 0.0
            for (range in night) {
                // NaN marks "no earlier sample", and it is reset per night, so the gap between two
                // nights never counts as one step.
                var previous = Double.NaN
                var previousDec = Double.NaN
                var epoch = range.first
                // Samples run from the night's start up to, but not including, its end.
                while (epoch < range.last) {
                    val ra = schedule.raDegAt(target, epoch)
                    val dec = schedule.decDegAt(target, epoch)
                    if (!previous.isNaN()) {
                        maxStepDeg = max(maxStepDeg, angularSeparation(previous, previousDec, ra, dec))
                    }
                    previous = ra
                    previousDec = dec
                    epoch += step
                }
            }
            // A step exactly at the ceiling is still allowed.
            if (maxStepDeg > tooFastAlongTrackDeg) {
                fastIds.add(id)
                twoFixReasons[id] = "${target.displayName} moves too fast to plan: a " +
                        "numerical ephemeris is needed (it travels ${formatAngle(maxStepDeg)} in " +
                        "one ${step / 60}-minute bin; the limit is ${formatAngle(tooFastAlongTrackDeg)}, " +
                        "$fieldAnnotation per 20 minutes)."
            }
        }

        val reconnaissance = HashMap<String, List<Long>>()
        val nightStartCache = HashMap<Long, Long>()
        // Night reference epochs are cached by range start, so steps 2 and 3 compute each one
        // once.
        fun cachedNightStart(range: LongRange): Long =
            nightStartCache.getOrPut(range.first) {
                nightReferenceEpoch(range, criteria.location, criteria.criteria.twilightType)
            }
        // The reference epochs of the nights on which the target is visible.
        fun sampleEpochs(target: Target): List<Long> =
            reconnaissance.getOrPut(target.targetId ?: "") {
                filterVisibleRanges(criteria, target, night, step).map { cachedNightStart(it) }
            }

        // 2. Targets whose elements' epoch is too far from every night.
        for (motion in criteria.motions) {
            val id = motion.targetId
            if (id in fastIds) continue
            val track = toFixedPosition(motion.model) ?: continue
            val target = targetsById[id] ?: continue
            // Elements not refreshed in this session are treated as stale, which feeds the
            // uncertainty estimate.
            val fix = bestSample(track, sampleEpochs(target), id !in refreshedIds) ?: continue
            // A null uncertainty means the elements no longer hold on some visible night, which
            // blocks the target just as moving too fast does.
            if (fix.arcsec == null) {
                fastIds.add(id)
                twoFixReasons[id] = staleEpochNote(target.displayName, fix.days, epochDate(track.epochJdTdb))
            }
        }

        // 3. Position-uncertainty notes for the targets that stay.
        val accuracyNotes = LinkedHashMap<String, String>()
        val accuracyModes = LinkedHashMap<String, OffsetMode>()
        for (motion in criteria.motions) {
            val id = motion.targetId
            if (id in fastIds) continue
            val track = toFixedPosition(motion.model) ?: continue
            val target = criteria.targets.firstOrNull { it.targetId == id }
                ?: criteria.reservations.firstNotNullOfOrNull { r -> r.host?.takeIf { it.targetId == id } }
                ?: continue
            val fix = bestSample(track, sampleEpochs(target), id !in refreshedIds) ?: continue
            val arcsec = fix.arcsec ?: continue
            val mode = EpochDrift.offsetMode(arcsec, knownFieldDeg)
            // Within 10 % of a known field the uncertainty needs no note.
            if (knownFieldDeg != null && mode == OffsetMode.NONE) continue
            accuracyNotes[id] = accuracyNote(
                target.displayName, fix.days, epochDate(track.epochJdTdb), arcsec, mode, knownFieldDeg,
            )
            accuracyModes[id] = mode
        }

        // 4. Tail-offset notes.
        val offsetNotesById = LinkedHashMap<String, List<String>>()
        for (motion in criteria.motions) {
            val id = motion.targetId
            if (id in fastIds) continue
            val unreadable = id in unreadableOffsetIds
            val offset = tailOffsets[id]
            if (offset == null && !unreadable) continue
            val target = criteria.targets.firstOrNull { it.targetId == id }
                ?: criteria.reservations.firstNotNullOfOrNull { r -> r.host?.takeIf { it.targetId == id } }
                ?: continue
            // A usable offset that yields no notes leaves no entry: the `?: continue` skips the
            // assignment. An unreadable or unusable offset always gets the head-centered note.
            offsetNotesById[id] = if (!unreadable && FrameOffsets.isUsable(offset)) {
                tailOffsetNotes(target.displayName, motion.model, offset!!, frame, night, criteria.location)
                    .takeIf { it.isNotEmpty() } ?: continue
            } else {
                listOf(unreadOffsetNote(target.displayName))
            }
        }

        // With nothing blocked, the criteria are returned unchanged.
        if (fastIds.isEmpty()) {
            return CometFieldOptions(criteria, emptySet(), emptyMap(), accuracyNotes, accuracyModes, offsetNotesById)
        }
        // Blocked targets drop out of the targets, motions and windows;
        // a reservation they hosted loses its host and records why.
        val plannable = criteria.copy(
            targets = criteria.targets.filterNot { it.targetId in fastIds },
            motions = criteria.motions.filterNot { it.targetId in fastIds },
            windows = criteria.windows.filterNot { it.targetId in fastIds },
            reservations = criteria.reservations.map {
                val hostId = it.host?.targetId
                if (hostId != null && hostId in fastIds) {
                    it.copy(
                        host = null,
                        hostRefusal = twoFixReasons.getValue(hostId).removeSuffix("."),
                        hostName = it.host?.displayName,
                    )
                } else {
                    it
                }
            },
        )
        return CometFieldOptions(plannable, fastIds, twoFixReasons, accuracyNotes, accuracyModes, offsetNotesById)
    }

    /** The notes on a tail offset: its size against the frame and the night of its worst phase angle. */
    fun tailOffsetNotes(
        name: String,
        motion: MotionModel,
        offset: TailOffsetConfig,
        frame: FieldGeometry.Frame?,
        nights: List<LongRange>,
        location: Location,
    ): List<String> {
        val offsetTrack = motion as? TailOffsetTrack
            ?: return listOf(headCenteredNote(name, toFixedPosition(motion) != null))
        val notes = ArrayList<String>(2)
        // Three cases: beyond half the diagonal, no frame to judge against, or within the frame,
        // which adds no note.
        if (FrameOffsets.exceedsHalfDiagonal(offset, frame)) {
            notes.add(offsetBeyondFrameNote(name, offsetTrack.separationArcsec, FrameOffsets.halfDiagonalArcsec(frame)!!))
        } else if (FrameOffsets.halfDiagonalArcsec(frame) == null) {
            notes.add(offsetUnjudgedNote(name, offsetTrack.separationArcsec))
        }
        // The mid-night sample whose phase angle lies nearest 0° or 180°.
        val worst = nights.mapNotNull { range ->
            val mid = (range.first + range.last) / 2L
            runCatching { offsetTrack.base.tailDirectionAt(mid) }
                .getOrNull()
                ?.takeIf { it.positionAngleDeg.isFinite() && it.phaseAngleDeg.isFinite() }
                ?.let { mid to it }
        }.minByOrNull { (_, direction) -> min(direction.phaseAngleDeg, 180.0 - direction.phaseAngleDeg) }
        if (worst != null) {
            notes.add(
                phaseAngleNote(name, TwilightCalculator.localDateOf(worst.first, location), worst.second.phaseAngleDeg),
            )
        }
        return notes
    }

    fun headCenteredNote(name: String, hasOrbit: Boolean): String =
        "$name is planned and exported centered on its head, not at its frame offset: " +
            if (hasOrbit) {
                "the offset's angle from the tail is not a number."
            } else {
                "the offset needs orbital elements."
            }

    fun unreadOffsetNote(name: String): String =
        "$name is planned and exported centered on its head, not at its frame offset: the stored offset " +
            "has no separation above 0 that this version reads, so it is not applied; it is kept in the config."

    fun offsetBeyondFrameNote(name: String, separationArcsec: Double, limitArcsec: Double): String =
        "$name: its frame offset, ${formatArcmin(separationArcsec)} from the head, is more than half the " +
            "frame's diagonal (${formatArcmin(limitArcsec)} on this rig), so the head may be outside the " +
            "frame; it is planned as stored."

    fun offsetUnjudgedNote(name: String, separationArcsec: Double): String =
        "$name: its frame offset, ${formatArcmin(separationArcsec)} from the head, is planned as stored; " +
            "the rig states no optics, so it is not judged against a frame."

    fun phaseAngleNote(name: String, date: LocalDate, phaseAngleDeg: Double): String {
        val angle = String.format(Locale.ROOT, "%.1f", phaseAngleDeg)
        return "$name: on the night of $date its phase angle is $angle°, so its tail lies nearly along the " +
            "line of sight and its direction on the sky says little; the frame is offset from it as stored."
    }

    private fun formatArcmin(arcsec: Double): String =
        String.format(Locale.ROOT, "%.1f′", arcsec / 60.0)

    /** The position uncertainty of [track] at [epoch], with the days since its elements' epoch. */
    fun positionSample(track: OrbitalTrack, epoch: Long, stale: Boolean): PositionSample {
        val days = daysSinceEpoch(track, epoch)
        val deltaAu = runCatching { track.separationAt(epoch) }.getOrNull()
        // The geocentric distance is passed as null when it cannot be computed, leaving the
        // uncertainty estimate without it.
        return PositionSample(EpochDrift.uncertaintyArcsec(days, stale, deltaAu), days)
    }

    private fun daysSinceEpoch(track: OrbitalTrack, epoch: Long): Double =
        (epoch - track.epochMillis()) / 86400.0

    /** Whether the track's elements still hold at [epoch]. */
    fun elementsHold(track: OrbitalTrack, epoch: Long): Boolean =
        EpochDrift.isWithinHoldDays(daysSinceEpoch(track, epoch))

    fun elementsHold(
        track: OrbitalTrack,
        date: LocalDate,
        location: Location,
        twilight: TwilightType,
    ): Boolean = elementsHold(track, NightReference.referenceEpoch(date, location, twilight))

    /**
     * Fences each moving target's date windows to the runs of nights on
     * which its elements hold; a target whose elements hold on no
     * night is left with an empty window.
     */
    fun clipToHeldElements(plan: ImagingSession, dates: List<LocalDate>): NightDates {
        val nights = plan.twilightRanges
        // Nights and dates are paired by index, so they must be the same length.
        require(nights.size == dates.size) { "one date per usable night" }
        if (plan.motions.isEmpty() || nights.isEmpty()) {
            return NightDates(plan, emptyMap())
        }
        // Each night's reference epoch is what decides whether the elements hold on that night.
        val references = nights.map { nightReferenceEpoch(it, plan.location, plan.criteria.twilightType) }
        val targetIds = plan.targets.mapNotNull { it.targetId }.toSet()
        val heldSpans = LinkedHashMap<String, List<LongArray>>()
        val lastHeldNights = LinkedHashMap<String, LocalDate>()
        for (motion in plan.motions) {
            val id = motion.targetId
            if (id !in targetIds) continue
            val track = toFixedPosition(motion.model) ?: continue
            val holds = references.map { elementsHold(track, it) }
            // When the elements hold on every night there is no fencing, and the target's stored
            // windows pass through untouched.
            if (holds.all { it }) continue
            // Each run of held nights becomes one span, open-ended at the
            // plan's first and last night.
            val spans = ArrayList<LongArray>()
            var start = 0
            while (start < holds.size) {
                if (!holds[start]) {
                    start++
                    continue
                }
                var end = start
                // Example: holds [F, T, T, F, T] give the spans [nights[1].first, nights[3].first)
                // and [nights[4].first, MAX). A run that starts at index 0 would open at MIN.
                while (end + 1 < holds.size && holds[end + 1]) end++
                spans.add(
                    longArrayOf(
                        if (start == 0) Long.MIN_VALUE else nights[start].first,
                        if (end + 1 < holds.size) nights[end + 1].first else Long.MAX_VALUE,
                    ),
                )
                start = end + 1
            }
            heldSpans[id] = spans
            // With no held night the span list is empty and no last night is recorded; the empty
            // span list later yields the 0–0 window.
            holds.lastIndexOf(true).takeIf { it >= 0 }?.let { lastHeldNights[id] = dates[it] }
        }
        if (heldSpans.isEmpty()) {
            return NightDates(plan, emptyMap())
        }
        val windows = ArrayList<TargetWindow>()
        val windowsById = plan.windows.groupBy { it.targetId }
        for ((id, list) in windowsById) {
            if (!heldSpans.containsKey(id)) windows.addAll(list)
        }
        for ((id, spans) in heldSpans) {
            // A target with no stored window is fenced against the whole timeline.
            val fences = windowsById[id]?.map { longArrayOf(it.startEpochSec, it.endEpochSec) }
                ?: listOf(longArrayOf(Long.MIN_VALUE, Long.MAX_VALUE))
            val clipped = ArrayList<TargetWindow>()
            for (fence in fences) {
                for (span in spans) {
                    val from = max(fence[0], span[0])
                    val until = min(fence[1], span[1])
                    // Every stored window is intersected with every held span; a pair that only
                    // touches or does not overlap adds nothing.
                    if (from < until) clipped.add(TargetWindow(id, from, until))
                }
            }
            // An empty window keeps the target off every night.
            windows.addAll(clipped.ifEmpty { listOf(TargetWindow(id, 0L, 0L)) })
        }
        // Windows are ordered by target id, then by start, whichever pass added them.
        windows.sortWith(compareBy<TargetWindow> { it.targetId }.thenBy { it.startEpochSec })
        return NightDates(plan.copy(windows = windows), lastHeldNights)
    }

    /** The ranges in which the target is visible at some step, when its visibility is filtered at all. */
    private fun filterVisibleRanges(
        plan: ImagingSession,
        target: Target,
        ranges: List<LongRange>,
        step: Long,
    ): List<LongRange> {
        val visibility = plan.windowPlan
        // When visibility filtering does not apply to the target, every range counts as visible.
        if (!visibility.hasWindow(target)) return ranges
        return ranges.filter { range ->
            var epoch = range.first
            var seen = false
            // The scan stops at the first visible sample; a range is kept as soon as one sample
            // sees the target.
            while (epoch < range.last && !seen) {
                seen = visibility.isInWindow(target, epoch)
                epoch += step
            }
            seen
        }
    }

    /**
     * The reference epoch of the night holding [range]: the whole
     * night's when the range lies within it, else the range's own.
     */
    fun nightReferenceEpoch(range: LongRange, location: Location, twilight: TwilightType): Long {
        // Stepping back 12 hours maps a range that starts after midnight onto the date of the
        // evening the night began.
        val date = Instant.ofEpochSecond(range.first - 43200L)
            .atZone(resolveZoneId(location)).toLocalDate()
        val fullNight = NightReference.darkRange(date, location, twilight)
        // A range that lies within its night shares that whole night's midpoint, so partial ranges
        // of one night use the same reference.
        return if (fullNight != null && range.first >= fullNight.first && range.last <= fullNight.last) {
            NightReference.midpoint(fullNight)
        } else {
            NightReference.midpoint(range)
        }
    }

    /**
     * The sample with no known position that lies farthest from the
     * elements' epoch, else the one with the largest uncertainty.
     */
    private fun bestSample(track: OrbitalTrack, epochs: List<Long>, stale: Boolean): PositionSample? {
        val samples = epochs.map { positionSample(track, it, stale) }
        // Samples where the elements no longer hold take priority, and among those the farthest
        // from the epoch wins. Otherwise every uncertainty is non-null, so the `!!` holds. No
        // epochs gives null.
        return samples.filter { it.arcsec == null }.maxByOrNull { abs(it.days) }
            ?: samples.maxByOrNull { it.arcsec!! }
    }

    fun staleEpochNote(name: String, days: Double, epoch: String): String {
        val rounded = abs(days).roundToLong()
        // Positive days mean the night comes after the epoch, so the epoch lies "before" it.
        val direction = if (days >= 0.0) "before" else "after"
        val count = String.format(Locale.ROOT, "%,d", rounded)
        return "$name is left out of planning: its elements' epoch ($epoch) is $count days $direction " +
            "the planned night, more than the ${180.0.roundToLong()} days its position is known to hold " +
            "for, so it may be degrees off. Refresh it in the app to fetch elements that cover the planned night."
    }

    /** The calendar date of a Julian date. */
    fun epochDate(jd: Double): String =
        LocalDate.ofEpochDay(floor(jd - 2440587.5).toLong()).toString()

    fun accuracyNote(
        name: String,
        days: Double,
        epoch: String,
        arcsec: Double,
        mode: OffsetMode,
        fieldDeg: Double?,
    ): String {
        val rounded = abs(days).roundToLong()
        val count = if (rounded == 1L) "1 day" else "$rounded days"
        val base = "$name: its elements' epoch ($epoch) " +
            when {
                // Days round to the nearest whole day, so for example 0.4 days reads as "within a
                // day".
                rounded == 0L -> "is within a day of the planned night"
                days > 0.0 -> "is $count before the planned night"
                else -> "is $count after the planned night"
            } +
            ", so its position is uncertain by ${EpochDrift.formatUncertainty(arcsec)}" +
            " (a conservative estimate from two-body orbits measured against JPL Horizons)"
        // A missing, non-finite or non-positive field gives the no-optics wording whatever the
        // mode.
        val field = fieldDeg?.takeIf { it.isFinite() && it > 0.0 }
            ?: return "$base; the rig states no optics, so it is not judged against a field."
        return when (mode) {
            OffsetMode.NONE -> "$base, within 10 % of the field's ${formatAngle(field)} short side."
            OffsetMode.OFF_CENTER -> "$base, more than 10 % of the field's ${formatAngle(field)} " +
                "short side: Center may not land it centered."
            OffsetMode.OFF_FRAME -> "$base, more than half the field's ${formatAngle(field)} short side: " +
                "it may fall outside the frame. A Refresh in the app fetches its elements for its date " +
                "window, else the planned night."
        }
    }

    fun epochSummary(epoch: String, days: Double, nightLabel: String, arcsec: Double?): String {
        val rounded = abs(days).roundToLong()
        val span = if (rounded == 0L) {
            "within a day of $nightLabel"
        } else {
            val count = if (rounded == 1L) "1 day" else String.format(Locale.ROOT, "%,d days", rounded)
            "$count ${if (days >= 0.0) "before" else "after"} $nightLabel"
        }
        return "epoch $epoch · $span · position ${EpochDrift.formatUncertainty(arcsec)}"
    }

    /**
     * Folds [extra] into [fitNotes], skipping notes already present,
     * then appends every note of [options].
     */
    fun mergeNotes(
        fitNotes: List<String>,
        extra: List<String>,
        options: CometFieldOptions,
    ): List<String> {
        val merged = ArrayList(fitNotes)
        for (note in extra) {
            // Only `extra` is de-duplicated; the option notes are appended as they are.
            if (!merged.contains(note)) merged.add(note)
        }
        merged.addAll(options.allNotes())
        return merged
    }

    /**
     * Notes for targets that found no night inside their date window,
     * where every night with demand was skipped for lying outside it.
     */
    fun outOfWindowNotes(plan: ImagingSession, report: FeasibilityReport): List<String> =
        report.targets.mapNotNull { feasibility ->
            // Each night's filters, less the nights with no demand and those where a filter is
            // feasible.
            val nights = feasibility.filters.flatMap { it.nights }.groupBy { it.nightIdx }.values.filter { night ->
                !night.all { it.reason == SkipReason.NO_DEMAND } && night.none { it.reason == SkipReason.NONE }
            }
            // The note is made only when every remaining night was skipped for lying outside the
            // window, and at least one such night exists.
            val outside = nights.isNotEmpty() && nights.all { night ->
                night.isNotEmpty() && night.all { it.reason == SkipReason.OUTSIDE_WINDOW }
            }
            if (!outside) {
                null
            } else {
                val windows = plan.windows.filter { it.targetId == feasibility.target.targetId }
                val start = windows.minOfOrNull { it.startEpochSec }
                val end = windows.maxOfOrNull { it.endEpochSec }
                "${feasibility.target.displayName} is outside its date window " +
                    "(${dateSpan(start, end, plan.location)}) on every planned night, so nothing is scheduled for it."
            }
        }

    fun dateSpan(start: Long?, end: Long?, location: Location): String {
        // The open-ended sentinels Long.MIN_VALUE and Long.MAX_VALUE read as having no start or no
        // end date.
        val from = start?.takeIf { it != Long.MIN_VALUE }?.let { TwilightCalculator.localDateOf(it, location) }
        val until = end?.takeIf { it != Long.MAX_VALUE }?.let { TwilightCalculator.localDateOf(it, location) }
        return when {
            from != null && until != null -> "$from to $until"
            from != null -> "from $from"
            until != null -> "until $until"
            else -> "no dates"
        }
    }

    /** The predicted magnitude from the comet or the asteroid (H, G) law, or null without one. */
    fun predictedMagnitude(cfg: MotionConfig, track: OrbitalTrack, epoch: Long): Double? {
        val delta = track.separationAt(epoch)
        val r = track.heliocentricDistanceAu(epoch)
        if (usesCometLaw(cfg)) {
            val m1 = cfg.m1 ?: return null
            val k1 = cfg.k1 ?: return null
            // Example: m1 = 10, k1 = 10, Δ = 1 AU and r = 2 AU give 10 + 0 + 10 × 0.301 ≈ 13.01.
            return m1 + 5.0 * log10(delta) + k1 * log10(r)
        }
        val h = cfg.h ?: return null
        // A missing slope parameter G defaults to 0.15.
        val g = cfg.g ?: 0.15
        val sunDistance = EarthHeliocentricPosition.at(DeltaT.utSecondsToJd(epoch.toDouble())).distanceAu
        // The phase angle comes from the law of cosines on the Sun–object–Earth triangle; clamping
        // guards acos against rounding just outside ±1.
        val phase = acos(((r * r + delta * delta - sunDistance * sunDistance) / (2.0 * r * delta)).coerceIn(-1.0, 1.0))
        val phi1 = exp(-3.33 * tan(phase / 2.0).pow(0.63))
        val phi2 = exp(-1.87 * tan(phase / 2.0).pow(1.22))
        // Example: at phase 0 both phase functions are 1, so H = 15, r = 2 and Δ = 1 give 15 + 5 ×
        // log10(2) ≈ 16.51.
        return h + 5.0 * log10(r * delta) - 2.5 * log10((1.0 - g) * phi1 + g * phi2)
    }

    fun usesCometLaw(cfg: MotionConfig): Boolean =
        cfg.kind == "comet" || cfg.m1 != null && cfg.h == null

    fun hasBrightnessLaw(cfg: MotionConfig): Boolean =
        if (usesCometLaw(cfg)) cfg.m1 != null && cfg.k1 != null else cfg.h != null

    fun nightRule(cfg: MotionConfig, limitMagnitude: Double): NightRule =
        if (hasBrightnessLaw(cfg)) NightRule.Limit(limitMagnitude) else NightRule.VisibilityOnly

    /** One slot per night from [start], with its dark span when it has one. */
    fun nightSlots(location: Location, twilight: TwilightType, start: LocalDate, count: Int): List<NightSlot> =
        (0 until count).map { offset ->
            val date = start.plusDays(offset.toLong())
            val span = runCatching { TwilightCalculator.nightSpan(date, location, twilight) }
                .getOrNull()
                ?.takeIf { it.last > it.first }
            // The reference falls back to the next day's local midnight, as in nightStartEpoch,
            // when the date has no dark span.
            val reference = span?.first
                ?: date.plusDays(1L).atStartOfDay(resolveZoneId(location)).toEpochSecond()
            NightSlot(date, reference, span?.first, span?.last)
        }

    /**
     * Whether [track] rises above the horizon during the dark span of the night of [date],
     * sampled every half hour from dusk to dawn as [forecastNights] samples; a night with no dark
     * span gives false.
     */
    fun isVisibleOnNight(track: OrbitalTrack, date: LocalDate, location: Location, twilight: TwilightType): Boolean {
        val span = darkSpan(location, twilight, date) ?: return false
        return (span.first..span.last step 1800L).any { epoch ->
            val position = track.stateAt(epoch)
            HorizonCalculator.toAltAz(position.raDeg, position.decDeg, location, epoch).altitude >= 0.0
        }
    }

    fun brightestQualifying(nights: List<NightVerdict>): NightVerdict? =
        nights.filter { it.qualifies && it.magnitude != null }.minByOrNull { it.magnitude!! }

    /**
     * Judges each night: whether the target rises above the horizon
     * during the dark span and, under a [NightRule.Limit], is bright
     * enough there.
     */
    fun forecastNights(
        cfg: MotionConfig,
        track: OrbitalTrack,
        location: Location,
        minAltitudeDeg: Double,
        horizon: HorizonProfile?,
        rule: NightRule,
        nights: List<NightSlot>,
        scanNight: (Int) -> Boolean = { true },
        stepSec: Long = 1800L,
        requireHeldElements: Boolean = false,
    ): List<NightVerdict> {
        // A motion that has a brightness law must be judged against a magnitude limit.
        require(rule is NightRule.Limit || !hasBrightnessLaw(cfg)) {
            "VisibilityOnly is only for a motion with no brightness law"
        }
        return nights.mapIndexed { index, night ->
            if (requireHeldElements && !elementsHold(track, night.midEpochSec)) {
                NightVerdict(night.date, null, false, night.duskEpochSec, night.dawnEpochSec, false)
            } else {
                val magnitude = predictedMagnitude(cfg, track, night.refEpochSec)
                val dusk = night.duskEpochSec
                val dawn = night.dawnEpochSec
                var qualifies = false
                // A night with no dark span, or one the caller opts out of, never qualifies but
                // still reports its reference magnitude.
                if (dusk != null && dawn != null && scanNight(index)) {
                    var epoch = dusk
                    // Sampling includes dawn itself and stops at the first qualifying sample.
                    while (epoch <= dawn && !qualifies) {
                        val position = track.stateAt(epoch)
                        val altAz = HorizonCalculator.toAltAz(position.raDeg, position.decDeg, location, epoch)
                        // The altitude floor is adjusted by the horizon profile at the sample's
                        // azimuth.
                        if (altAz.altitude >= applyHorizon(minAltitudeDeg, horizon, altAz.azimuth)) {
                            qualifies = when (rule) {
                                NightRule.VisibilityOnly -> true
                                is NightRule.Limit -> {
                                    val at = predictedMagnitude(cfg, track, epoch)
                                    at != null && at <= rule.magnitude
                                }
                            }
                        }
                        epoch += stepSec
                    }
                }
                NightVerdict(night.date, magnitude, qualifies, dusk, dawn)
            }
        }
    }

    /**
     * The instants a date window spans: from the start date's dusk and
     * until the end date's dawn, falling back to local noon.
     */
    fun windowInstants(
        startDate: LocalDate?,
        endDate: LocalDate?,
        location: Location,
        twilight: TwilightType,
    ): Pair<String?, String?> {
        val start = startDate?.let { date ->
            val span = darkSpan(location, twilight, date)
            // The window opens at the start date's dusk, else at that date's local noon.
            Instant.ofEpochSecond(span?.first ?: localNoon(location, date)).toString()
        }
        val end = endDate?.let { date ->
            val span = darkSpan(location, twilight, date)
            // It closes at the end date's dawn, else at the next day's local noon, so the end
            // date's whole night is inside the window.
            val last = span?.last ?: localNoon(location, date.plusDays(1L))
            Instant.ofEpochSecond(last).toString()
        }
        return start to end
    }

    /** The nights a date window's instants fall on. */
    fun windowNights(startUtc: String?, endUtc: String?, location: Location): Pair<LocalDate?, LocalDate?> {
        // An unparseable end comes back as null, the same as an absent one.
        val start = startUtc?.let { parseEpochSecond(it) }?.let { TwilightCalculator.localDateOf(it, location) }
        val end = endUtc?.let { parseEpochSecond(it) }?.let { TwilightCalculator.localDateOf(it, location) }
        return start to end
    }

    fun parseEpochSecond(text: String): Long? =
        runCatching { Instant.parse(text).epochSecond }.getOrNull()

    fun formatAngle(degrees: Double): String = when {
        // Example: 0.05° prints as 3.0′, and 0.01° (0.6′) falls through to 36″.
        degrees >= 1.0 -> String.format(Locale.ROOT, "%.1f°", degrees)
        degrees * 60.0 >= 1.0 -> String.format(Locale.ROOT, "%.1f′", degrees * 60.0)
        else -> String.format(Locale.ROOT, "%.0f″", degrees * 3600.0)
    }

    /** A night's dark span, its midpoint, and the epoch that stands for the whole night. */
    object NightReference {
        fun darkRange(date: LocalDate, location: Location, twilight: TwilightType): LongRange? =
            darkSpan(location, twilight, date)

        fun midpoint(range: LongRange): Long = range.first + (range.last - range.first) / 2L

        /** The midpoint of the date's dark span, else its local noon. */
        fun referenceEpoch(date: LocalDate, location: Location, twilight: TwilightType): Long =
            darkRange(date, location, twilight)?.let(::midpoint) ?: localNoon(location, date)
    }

    private fun darkSpan(location: Location, twilight: TwilightType, date: LocalDate): LongRange? =
        runCatching { TwilightCalculator.nightSpan(date, location, twilight) }
            .getOrNull()
            ?.takeIf { it.last > it.first }

    private fun localNoon(location: Location, date: LocalDate): Long =
        date.atTime(12, 0).atZone(resolveZoneId(location)).toEpochSecond()

    class CometFieldOptions(
        /** The criteria with every blocked moving target dropped. */
        val plan: ImagingSession,
        /** The blocked moving targets' targetIds. */
        val schedulableIds: Set<String>,
        /** Per blocked target, its note: why it was left out. */
        private val fitNotes: Map<String, String>,
        /** Per moving target, the note on its position uncertainty. */
        private val notes: Map<String, String>,
        /** Per moving target with a position-uncertainty note, how far off it may land. */
        private val modes: Map<String, OffsetMode> = emptyMap(),
        /** Per moving target, the notes on its tail offset. */
        private val offsetNotes: Map<String, List<String>> = emptyMap(),
    ) {
        /** Why a moving target is left out of the night plan. */
        fun unsupportedNotes(): List<String> = fitNotes.values.toList()

        /** The position-uncertainty notes. */
        fun skippedTargetNotes(): List<String> = notes.values.toList()

        /** The tail-offset notes. */
        fun offsetNotes(): List<String> = offsetNotes.values.flatten()

        /** Every note: left out, position uncertainty, then tail offsets. */
        fun allNotes(): List<String> = unsupportedNotes() + skippedTargetNotes() + offsetNotes()

        /** Each position-uncertainty note with its offset mode. */
        fun modesByNote(): Map<String, OffsetMode> =
            notes.entries.mapNotNull { (id, note) -> modes[id]?.let { note to it } }.toMap()

        /** The notes for targets that [other] has no note of the same kind for. */
        fun newNotesSince(other: CometFieldOptions): List<String> =
            fitNotes.filterKeys { it !in other.fitNotes }.values.toList() +
                notes.filterKeys { it !in other.notes }.values.toList() +
                offsetNotes.filterKeys { it !in other.offsetNotes }.values.flatten()
    }

    /**
     * A plan whose moving targets' date windows are fenced to the
     * nights their elements hold for.
     */
    class NightDates(
        val plan: ImagingSession,
        /** Moving target id to the last night on which its elements hold. */
        val moverNights: Map<String, LocalDate>,
    )

    /**
     * A target's position uncertainty at one epoch (null when its
     * elements no longer hold) and the days since its elements' epoch.
     */
    class PositionSample(
        val arcsec: Double?,
        val days: Double,
    )

    /** What a night must offer for a moving target to qualify. */
    sealed interface NightRule {
        /** Visible and no fainter than [magnitude]. */
        data class Limit(val magnitude: Double) : NightRule

        /** Visible at all, for a motion with no brightness law. */
        data object VisibilityOnly : NightRule
    }

    class NightVerdict(
        val date: LocalDate,
        val magnitude: Double?,
        val qualifies: Boolean,
        val duskEpochSec: Long?,
        val dawnEpochSec: Long?,
        val positionKnown: Boolean = true,
    )

    class NightSlot(
        val date: LocalDate,
        val refEpochSec: Long,
        val duskEpochSec: Long?,
        val dawnEpochSec: Long?,
    ) {
        /** The middle of the dark span, else the reference epoch. */
        val midEpochSec: Long
            get() = if (duskEpochSec != null && dawnEpochSec != null) {
                (duskEpochSec + dawnEpochSec) / 2L
            } else {
                refEpochSec
            }
    }
}
