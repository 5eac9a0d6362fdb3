/*
 * Turns reserved schedule windows into transit exports and then into sequence JSON.
 * collectTransits keeps the reserved walls that no visit claims, gives each a label, and passes
 * each one to toExportEntry. toExportEntry runs its checks in a fixed order and returns either a
 * skipped ReservedSegment with a reason or a PlannedSegment that carries the filter, the dark-set
 * exposures, the camera settings and the notes. describeTransit turns a PlannedSegment into a
 * one-line summary, and buildSequenceTree turns it into a deep-sky-object container that draws its
 * ids from a shared IdSequence in the order of the calls.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.astro.OffsetSolver
import com.taldarix.nightfront.model.Binning
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.FilterResolver
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.ZoneId

/**
 * The reserved walls in [range] that no visit window claims, each turned into an export entry. The label is the
 * visit's reservation host, else the target of the reserved slot ending with the wall, else "a reservation".
 */
fun collectTransits(
    schedule: Schedule, imaging: ImagingSession,
    range: LongRange, targets: TargetSettings?, filters: List<FilterDefinition>,
): List<SegmentWindow> {
    // Walls are LongRanges that are compared below with epoch-second slot bounds, so both sides
    // use the same units.
    val walls = findReservedWindows(schedule, range)
    if (walls.isEmpty()) return emptyList()
    // The reserved slots are filtered once, outside the map, so the label lookup for each wall
    // scans only reserved slots.
    val reservedSlots = schedule.slots.filter { slot -> slot.type == SlotType.RESERVED }
    val visits = imaging.reservationPlan.walls
    return walls
        .filter { visits.findVisit(it) == null }
        .map { wall ->
            val night = visits.firstOrNull { it.start == wall.first && it.end == wall.last }
            val label = night?.reservation?.hostLabel
                ?: reservedSlots.firstOrNull {
                    // The slot must end with the wall and start inside it. For wall 1000..5000, a
                    // slot from 3000 to 5000 matches, but a slot from 500 to 5000 does not.
                    it.endEpochSec == wall.last && it.startEpochSec >= wall.first
                }?.target?.displayName
                ?: "a reservation"
            toExportEntry(wall, label, night?.reservation, imaging, targets, filters)
        }
}

/** A filter-name -> array-index map, keyed by the lower-cased name. */
fun filterIndexMap(filters: List<FilterDefinition>): Map<String, Int> =
    filters.indices.associateBy { filters[it].name.lowercase() }

/** A skipped window for [range] with its [reason], starting no later than its reservation. */
private fun skipEntry(
    range: LongRange, hostLabel: String, row: Reservation?, reason: String,
): SegmentWindow.ReservedSegment = SegmentWindow.ReservedSegment(
    range, hostLabel, reason, minOf(range.first, row?.startEpochSec ?: range.first),
)

/**
 * Turns one reserved wall into a planned transit, or into a skipped window with the reason when it is not a
 * transit reservation or a prerequisite is missing. A host that is a comet or asteroid is skipped.
 */
fun toExportEntry(
    range: LongRange, hostLabel: String, row: Reservation?,
    sequence: ImagingSession, disk: TargetSettings?, optical: List<FilterDefinition>,
): SegmentWindow {
    // The checks return on the first failure, so a missing plugin answer is reported even when the
    // reservation row is also missing.
    if (disk == null) return skipEntry(
        range, hostLabel, row,
        "the rig's NINA plugin did not say it runs transits " +
                        "(an older plugin, or not set on the Imaging System page)",
    )
    if (row == null) return skipEntry(
        range, hostLabel, row, "its reservation is not among this plan's walls",
    )

    // The reservation's overrides are merged first, so the dark set, the guiding and the fraction
    // checks below all see the per-reservation values.
    val settings = disk.withOverrides(row)
    val host = row.host
    // The kind comparison is an exact, case-sensitive match on "transit". A transit with no host
    // is refused the same way.
    if (row.kind != "transit" || host == null) return skipEntry(
        range, hostLabel, row, "it is not a transit reservation",
    )
    // A host is refused only when its targetId equals the targetId of some motion in the session.
    // A host with a null targetId always passes.
    if (host.targetId != null && sequence.motions.any { it.targetId == host.targetId }) return skipEntry(
        range, hostLabel, row,
        "its host is a comet or asteroid, and only a fixed host is exported as a transit",
    )
    // This records whether the reservation named no filter, before the resolver fills one in, so
    // the summary can mark the default.
    val defaultFilter = row.filterName == null
    val name = row.filterName ?: FilterResolver.resolve(optical).filter
        ?: return skipEntry(
            range, hostLabel, row,
            "no filter: add a photometric R, or a Luminance-role clear filter, to this rig",
        )
    // Both sides are lower-cased, so "r" finds a filter named "R". When two filters share a name
    // in any case, associateBy keeps the later index.
    val filterIndex = filterIndexMap(optical)[name.lowercase()] ?: return skipEntry(
        range, hostLabel, row, DarkSetMessages.filterNotListedMessage(name),
    )
    val darkSet = settings.validTarget ?: return skipEntry(
        range, hostLabel, row, "no dark set: choose one on the System page",
    )
    // A non-null problem means the dark set is incomplete. The message is told whether the
    // reservation picked its own dark set.
    darkSet.describeProblems()?.let { problem ->
        return skipEntry(
            range, hostLabel, row,
            DarkSetMessages.darkSetIncompleteMessage(problem, row.darkSet != null),
        )
    }
    // spacingCleared is true when the rig has a target but no valid one. It only matters for the
    // mismatch message when the reservation carries its own dark set.
    val spacingCleared = disk.target != null && disk.validTarget == null
    settings.darkSetMismatchMessage(
        row.darkSet != null && spacingCleared,
    )?.let { return skipEntry(range, hostLabel, row, it) }
    val cool = darkSet.temperatureC!!

    // Only an explicit false is refused; an unknown answer goes on.
    if (settings.mirrored == false) return skipEntry(
        range, hostLabel, row,
        "the rig's NINA plugin did not say it can cool the camera to the dark set's " +
                        "temperature (an older plugin)",
    )

    // For a ladder of [30, 60, 120], a declared 60 gives usable 60, reraise false and preferred
    // 60. A declared 45 gives usable null, reraise true and preferred 30. A declared 0 or null
    // counts as undeclared, which gives reraise false and preferred 30.
    val ladder = darkSet.validExposures
    val declared = row.exposureSeconds?.takeIf { it > 0 }
    val usable = declared?.takeIf { it in ladder }
    val reraise = declared != null && usable == null
    val preferred = usable ?: ladder.first()
    // A missing gain or offset is encoded as -1 rather than null.
    val gain = darkSet.gain ?: -1
    val offset = darkSet.offset ?: -1
    val mode = darkSet.readoutMode
    val maxCount = settings.getFraction()
    val customFraction = settings.hasCustomFraction
    // An unknown guided answer (null) still counts as guided for an exoplanet. pickListed is true
    // whenever the plugin answered either way.
    val guided = settings.isExoplanet && settings.guided != false
    val pickListed = settings.guided != null
    // The explicit ExoPlanets refusal is checked first, so it wins over the custom-filter note.
    val note = when {
        settings.isExoplanet && settings.guided == false -> "Pick transit exposure, not ExoPlanets (an older plugin)"
        settings.isCustomFilter -> DarkSetMessages.finderNotTransitMessage(settings.filterName!!)
        else -> null
    }

    // The saved plan for this reservation id gets the host's coordinates when it has none, then is
    // shifted by the offset solved at the window's first second.
    val shifted = withLimbCoefficients(settings.filterPlans[row.id], host)
        .withOffset(OffsetSolver.offsetFor(range.first))
    // The autofocus interval is stored in seconds, converted from the session's minutes.
    return SegmentWindow.PlannedSegment(
        range, row, host, name, filterIndex, ladder, usable, reraise, preferred, gain, offset, mode, cool,
        maxCount, customFraction, guided, pickListed, note, shifted, defaultFilter,
        disk.differsFromOverrides(row), settings.positiveCount, settings.isDithering,
        TargetSettings.toExposureSeconds(sequence.criteria.autofocusMinutes), settings.darkSetIndex,
    )
}

/**
 * [filterPlan] when it already has both coordinates; otherwise a plan with the host's catalogue coordinates
 * (both, or neither when either is not finite) and the rest of [filterPlan].
 */
fun withLimbCoefficients(filterPlan: ShiftedOrbit?, host: Target): ShiftedOrbit {
    // The plan is returned unchanged only when both coordinates are present. A plan with just one
    // coordinate is rebuilt from the host.
    if (filterPlan?.raDeg != null && filterPlan.decDeg != null) return filterPlan
    val ra = host.dso.raDeg
    val dec = host.dso.decDeg
    // The coordinates are both kept or both dropped. A finite RA with a NaN Dec gives null for
    // both.
    val refined = ra.isFinite() && dec.isFinite()
    return ShiftedOrbit(
        ra.takeIf { refined }, dec.takeIf { refined },
        filterPlan?.pixelScale, filterPlan?.segments.orEmpty(),
    )
}

/**
 * A one-line description of a planned transit: host and window, the filter and camera settings placed, then the
 * notes on autofocus, focus and exposure.
 */
fun SegmentWindow.PlannedSegment.describeTransit(): String {
    // The printed start is earliestStart, which can fall before window.first. That case adds the
    // "window already open" fact below.
    val clock = ReservationWalls.formatUtc(earliestStart)
    val endClock = ReservationWalls.formatUtc(window.last)
    val filterText = if (isEnabled) "$label (default filter)" else label
    // Null entries are dropped and the rest are joined with ", ". With tier 1, gain 100, offset
    // -1, no readout mode and -10, this gives "R, gain 100, cooled to -10 °C".
    val placedText = listOf(
        filterText,
        Binning.toTimesLabel(tier).takeIf { tier > 1 },
        "gain $trail".takeIf { trail >= 0 },        // -1 means no gain set
        "offset $gap".takeIf { gap >= 0 },          // -1 means no offset set
        deadline?.let { "readout mode $it" },
        "cooled to $retries \u00b0C",
    ).filterNotNull().joinToString()
    val shiftedWindow = computeShiftedWindow()
    val latest = latestStart
    // The branches are checked in order. A defocus overrides everything, then a non-urgent
    // segment, and only when both the shifted window and latestStart exist is a timed pause
    // printed.
    val autofocus = when {
        defocusSteps != null -> listOf("autofocus paused throughout")
        !isUrgent -> listOf("your sequence's triggers still fire in the window")
        shiftedWindow != null && latest != null -> listOfNotNull(
            "no start autofocus (no time before ingress)".takeIf { isWithinLead },
            "autofocus paused ${ReservationWalls.formatUtc(latest)}" +
                        "\u2013${ReservationWalls.formatUtc(shiftedWindow.last)} UTC",
        )
        else -> listOf("autofocus paused throughout (no ingress or egress stored)")
    }
    // The limit is reported only when no dark-set exposure fits under it.
    val overLimit = slotId?.takeIf { limit -> exposureIds.all { id -> id > limit } }
    val pickNote = when {
        !isMirrored -> null
        isReversed -> "ExoPlanets picks the exposure where it can"
        else -> "ExoPlanets picks the exposure if the plugin supports it"
    }
    // The window and defocus facts come first, then the autofocus notes, then the remaining facts.
    val defences = listOfNotNull(
        "window already open".takeIf { earliestStart < window.first },
        defocusSteps?.let { "defocused $it steps" },
    ) + autofocus
    val facts = defences + listOfNotNull(
        "its ${config.exposureSeconds} s is not in the dark set, so it starts at $lead s"
            .takeIf { isGuided },
        overLimit?.let { "every dark-set exposure is over the $it s limit, so it is skipped" },
        "invalid peak ceiling, so 70 % is used".takeIf { isTransit },
        pickNote,
        note,
        "uses its recorded dark set".takeIf { isFixed },
    )
    // The separator is empty and each fact carries its own "; " prefix, so an empty fact list adds
    // nothing after the placed settings.
    return "$catalogName reserved $clock\u2013$endClock UTC: exported as a transit \u2014 $placedText" +
            facts.joinToString(separator = "") { segment -> "; $segment" }
}

/**
 * The deep-sky-object container that runs one planned transit: wait, cool, center, filter, optional autofocus and
 * defocus, guiding, the transit container, then focus and set-point restored.
 */
fun buildSequenceTree(
    ids: IdSequence, segment: SegmentWindow.PlannedSegment, imaging: ImagingSession,
    targetName: String, timeZone: ZoneId, shotChange: ShotChangeTracker?,
    sunrise: Long?,
): JsonObject {
    val dso = segment.catalogEntry

    // Ids come from ids in call order. The outer container takes the first one, and reordering any
    // call below changes every later id.
    val containerId = ids.nextId()
    val earliest = segment.earliestStart
    val latest = segment.window.last

    val instructions = buildList {
        // The steps run in this order: wait until earliest, cool, center, shot-change items,
        // filter, optional autofocus, defocus, guiding, the transit container, focus restore, then
        // set-point.
        add(
            waitForTime(
                ids, containerId, earliest, timeZone,
            ),
        ); add(coolCamera(ids, containerId, segment.retries, "transit-cool"))
        add(
            centerAndRotate(
                ids, containerId, dso.dso.raDeg, dso.dso.decDeg, dso.rotationAngleDeg,
            ),
        )
        // The tracker can add any number of items here, including none, before the filter switch.
        shotChange?.let {
                tracker ->
            addAll(
                tracker.update(
                    ids,
                    containerId,
                    segment.deadline,
                ),
            )
        }; add(switchFilter(ids, containerId, segment.label, segment.priority))
        // Autofocus is added only for urgent segments. The same flag gates the ingress metadata
        // written below.
        if (segment.isUrgent) add(runAutofocus(ids, containerId))
        // The defocus by steps is undone later by moving -steps, so the net focuser motion is
        // zero.
        segment.defocusSteps?.let { steps -> add(moveFocuserRelative(ids, containerId, steps, "transit-defocus")) }; add(
            startGuiding(
                ids,
                containerId,
            ),
        )
        // The transit container: the exposure picker, then exposures looped until the window closes.
        val transitId = ids.nextId()
        // transitId is taken before the picker is built, so the picker is parented to the transit
        // container. The end is passed as an ISO-8601 instant string, and "exoplanets" is passed
        // only when isMirrored, null otherwise.
        val pick = pickTransitExposure(
            ids,
            transitId,
            segment.config.id,
            dso.targetId,
            segment.label,
            segment.exposureIds,
            segment.repeatEvery,
            segment.fraction,
            segment.trail,
            segment.gap,
            Instant.ofEpochSecond(segment.earlyEnd).toString(),
            segment.retries,
            240L,
            "exoplanets".takeIf { segment.isMirrored },
            segment.shift,
            segment.slotId,
            segment.tier,
        )
        // loopId is taken after the picker has used its ids, so the loop's id always follows them.
        val loopId = ids.nextId()
        // The filter switch and an exposure of segment.lead seconds repeat until the time
        // condition at the window's last second ends the loop.
        val exposures = sequentialContainer(
            ids,
            loopId,
            "Transit exposures until ${ReservationWalls.formatUtc(latest)} UTC",
            conditionsCollection(
                ids,
                listOf(
                    timeCondition(
                        ids,
                        loopId,
                        latest,
                        timeZone,
                    ),
                ),
            ),
            sequenceItemsCollection(
                ids,
                listOf(
                    switchFilter(
                        ids,
                        loopId,
                        segment.label, segment.priority,
                    ),
                    takeExposure(
                        ids,
                        loopId,
                        segment.lead,
                        segment.trail,
                        segment.gap,
                        segment.tier,
                    ),
                ),
            ),
            transitId,
        )
        // The transit container has no conditions of its own and runs the picker, then the loop,
        // under the outer container.
        add(
            sequentialContainer(
                ids,
                transitId,
                "Transit",
                conditionsCollection(ids),
                sequenceItemsCollection(ids, listOf(pick, exposures)),
                containerId,
            ),
        ); segment.defocusSteps?.let { steps -> add(moveFocuserRelative(ids, containerId, -steps, "transit-restore")) }
        add(coolCamera(ids, containerId, segment.retries, "transit-restore-setpoint"))
    }

    // The outer conditions are built after the instructions, so their ids come after every
    // instruction id. The loop count of 1 runs the container once while the altitude stays above
    // the horizon.
    val conditions = conditionsCollection(
        ids,
        listOf(
            altitudeCondition(
                ids,
                containerId,
                dso.dso.raDeg,
                dso.dso.decDeg,
                imaging.getHorizonAltitude(),
            ),
            loopCondition(ids, containerId, 1),
        ),
    )

    return deepSkyObjectContainer(
        ids, containerId, dso.displayName,
        dso.dso.raDeg, dso.dso.decDeg, dso.rotationAngleDeg,
        conditions,
        sequenceItemsCollection(ids, instructions),
        targetName,
        // Ingress, egress and the autofocus lead are recorded only when autofocus runs at the start.
        buildMap<String, JsonElement> {
            put("NightFrontReservationId", JsonPrimitive(segment.config.id))
            put("NightFrontReservationKind", JsonPrimitive(segment.config.kind))
            put(
                "NightFrontWindowStartUtc",
                JsonPrimitive(Instant.ofEpochSecond(earliest).toString()),
            )
            // Instant.toString writes UTC in ISO-8601, so epoch 0 becomes "1970-01-01T00:00:00Z".
            put(
                "NightFrontWindowEndUtc",
                JsonPrimitive(Instant.ofEpochSecond(latest).toString()),
            ); segment.computeShiftedWindow()?.let { w ->
                if (segment.isUrgent) {
                    put("NightFrontIngressEarliestUtc", JsonPrimitive(Instant.ofEpochSecond(w.first).toString()))
                    put("NightFrontEgressLatestUtc", JsonPrimitive(Instant.ofEpochSecond(w.last).toString()))
                    // The autofocus lead is written only when present, even for an urgent segment.
                    segment.leadSeconds?.let { value -> put("NightFrontAutofocusLeadSec", JsonPrimitive(value)) }
                }
            }; sunrise?.let { value -> put("NightFrontNightEndUtc", JsonPrimitive(Instant.ofEpochSecond(value).toString())) }
        },
        dso.targetId,
    )
}
