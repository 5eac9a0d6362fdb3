/*
 * Turns the schedule's slots for one twilight window into a JSON tree of nested sequence
 * containers, and writes plain-language notes for the same window. buildNinaSequence selects the
 * window and finds its reserved holds. It plans visits, splits some runs at recenters, and
 * interleaves runs with planned transits by start time. Each run becomes a target node through
 * buildTargetNode, which fills its imaging loop from either a cycle body (buildPlanExposures) or
 * slot-derived segments (buildExposureRuns), both ending in buildFilterExposure. A single
 * IdSequence is threaded through every builder, so ids follow call order. The readout tracker of
 * the last built node decides whether a final readout reset is appended.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.model.splitBySlew
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.ZoneId
import java.util.IdentityHashMap
import kotlin.ranges.LongRange

/*
 * Assembles the NINA sequence tree for one night window from the schedule's
 * lock runs, transits and reservations.
 */

val nightFront: Json = Json { prettyPrint = true }

/**
 * Groups consecutive imaging slots that share a filter plan into counted
 * runs. Dithers and meridian flips close the current run; a slew or recenter
 * closes it on the next imaging slot. A dither marker is only emitted when
 * the slots take at least one frame, and never twice in a row.
 */
private fun buildExposureRuns(slots: List<ScheduleSlot>): List<ObservingSegment> {
    val out = ArrayList<ObservingSegment>()
    var run: FilterPlan? = null
    var count = 0
    var repositioned = false
    // Computed once over all slots before the loop. When no imaging slot's plan has a positive
    // ditherFrequency, markDither adds nothing anywhere. The `!!` requires every IMAGING slot to
    // carry a block, otherwise it throws.
    val hasSubframes = slots.any { it.type == SlotType.IMAGING && it.block!!.filterPlan.ditherFrequency > 0 }

    // Emits a segment only when a plan is open and its count is above zero, so zero-frame runs
    // vanish. It always resets both fields, so the next imaging slot starts fresh.
    fun flushRun() {
        val plan = run
        if (plan != null && count > 0) {
            out.add(ObservingSegment.Segment(plan, count))
        }
        run = null
        count = 0
    }

    fun markDither() {
        if (!hasSubframes) {
            return
        }
        // Suppresses back-to-back markers, so a DITHER followed by a MERIDIAN_FLIP yields one. On
        // an empty list lastOrNull is null, so a marker can lead the output.
        if (out.lastOrNull() != ObservingSegment.Unscheduled) {
            out.add(ObservingSegment.Unscheduled)
        }
    }

    for (slot in slots) {
        when (slot.type) {
            SlotType.IMAGING -> {
                val plan = slot.block!!.filterPlan
                // After a slew or recenter, the next imaging slot always opens a new segment, even
                // with the same plan. A dither is marked only if a run was actually open. Example:
                // IMAGING(A,3), SLEW, IMAGING(A,2) gives Segment(A,3), Unscheduled, Segment(A,2);
                // without this flag it would be Segment(A,5).
                if (repositioned) {
                    val hadRun = run != null
                    flushRun()
                    if (hadRun) {
                        markDither()
                    }
                    repositioned = false
                }
                // Plans are compared with equals, so consecutive slots with equal plans add their
                // subframe counts into one segment.
                if (plan == run) {
                    count += slot.numSubframes
                } else {
                    flushRun()
                    run = plan
                    count = slot.numSubframes
                }
            }
            SlotType.DITHER, SlotType.MERIDIAN_FLIP -> {
                flushRun()
                markDither()
                // The run is already closed here, so a pending split from an earlier slew is
                // dropped.
                repositioned = false
            }
            // No flush happens yet. The split waits for the next imaging slot, so a trailing slew
            // leaves the last run to the final flush. Slot types not listed are ignored and do not
            // break a run.
            SlotType.SLEW, SlotType.RECENTER -> repositioned = true
            else -> {}
        }
    }
    flushRun()
    return out
}

/**
 * Joins a run onto the previous one when it starts with a zero-length slew
 * on the same target and no reserved window begins between the two.
 */
internal fun List<LockRun>.mergeSlotsInWindows(reserved: List<LongRange>): List<LockRun> {
    val out = ArrayList<LockRun>()
    for (run in this) {
        val previous = out.lastOrNull()
        // Only a run whose first slot is a zero-length slew can join; an empty run gives null and
        // never joins.
        val slewedHere = run.slots.firstOrNull()?.isZeroLengthSlew == true
        // The gap is half-open. If previous ends at 1000 and this run starts at 1200, a
        // reservation starting at 1100 blocks the merge, but one starting at 1200 does not.
        val crossesReservation = previous != null &&
            reserved.any { it.first >= previous.lastSlotEnd() && it.first < run.firstSlotStart() }
        // Targets are compared by identity, so equal but distinct Target objects stay separate.
        // The merged run remains last, so a chain of qualifying runs folds into one.
        if (previous != null && slewedHere && previous.target === run.target && !crossesReservation) {
            // replace the last element with the merged LockRun
            val merged = previous.copy(slots = previous.slots + run.slots)
            out[out.lastIndex] = merged
        } else {
            out.add(run)
        }
    }
    return out
}

/**
 * Builds the "TargetsForTonight" container for the window at [index]: one
 * target container per lock run, interleaved with the planned transits in
 * time order.
 */
fun buildNinaSequence(
    schedule: Schedule,
    session: ImagingSession,
    index: Int,
    targets: List<Target>,
    filters: List<FilterDefinition>,
    targetSettings: TargetSettings?,
    settings: ExportSettings,
    controls: CameraControls,
): JsonObject {
    // The index counts windows in start order, not list order. An out-of-range index throws here,
    // whereas describeWindowNotes returns an empty list instead.
    val window = session.twilightRanges.sortedBy { it.first }[index]
    val reserved = findReservedWindows(schedule, window)
    val visit = planSchedule(schedule, session, window, settings, filters)

    // Null when the run has no visit window; buildTargetNode then derives exposures from the run's
    // own slots.
    fun bodyOf(run: LockRun): FilterSchedule? = visit.findWindow(run)?.let { buildCycles(it, run) }

    val runs = visit.runs
    val planned = TargetPlanner.buildSchedule(runs, session, settings)
    // Splitting happens only when the planner produced entries. Runs whose entry is Skipped are
    // cut at recenters into separate runs, each later exported as its own node.
    val dhSplit =
        if (planned.isEmpty) {
            runs
        } else {
            runs.flatMap { run ->
                if (planned.entryFor(run.target) is TargetEntry.Skipped) {
                    TargetPlanner.splitAtRecenters(run)
                } else {
                    listOf(run)
                }
            }
        }
    // buildFilterExposure looks this map up by lowercased filter name and aborts the export when a
    // name is absent.
    val slotsByFilter = filterIndexMap(filters)
    // Only planned transits become nodes; reserved segments from collectTransits appear only in
    // describeWindowNotes.
    val transitSegs =
        if (targetSettings == null) {
            emptyList()
        } else {
            collectTransits(schedule, session, window, targetSettings, filters)
                .filterIsInstance<SegmentWindow.PlannedSegment>()
        }
    // With duplicate display names the last target wins; runs whose name is missing fall back to
    // run.target at the lookup below.
    val byName = targets.associateBy { it.displayName }
    // One id sequence serves the whole tree. triggersId is drawn first and used as the parent id
    // of every top-level item.
    val groupIds = IdSequence()
    val triggersId = groupIds.nextId()
    val zone = resolveZoneId(session.location)
    // Trackers are created only when the camera has a readout mode and some imaging plan sets one
    // or some transit has a deadline.
    val hasFilterReadouts =
        controls.hasReadoutMode &&
            (
                dhSplit.any { run -> run.slots.any { it.isImaging && it.block?.filterPlan?.readoutMode != null } } ||
                    transitSegs.any { it.deadline != null }
            )
    // Reassigned on every tracker creation, so after the flatMap it holds the tracker of the last
    // node built. Trackers made inside buildTargetNodes do not update it.
    var lastTracker: ShotChangeTracker? = null

    // Runs and transits in start-time order.
    val ordered: List<Any> =
        if (transitSegs.isEmpty()) {
            // sortedBy is stable, so a run and a transit with equal starts keep the run first.
            // Example: runs at 100 and 500 with a transit at 300 give run, transit, run.
            dhSplit
        } else {
            (dhSplit.map { it.firstSlotStart() to it } + transitSegs.map { it.window.first to it })
                .sortedBy { it.first }
                .map { it.second }
        }
    // Keyed by identity so that split pieces with equal contents still map to their own positions
    // in dhSplit.
    val indexOf = IdentityHashMap<LockRun, Int>().apply {
        dhSplit.forEachIndexed { i, run -> put(run, i) }
    }
    val lastItem = ordered.lastOrNull()
    // Used only as the end of the final item, and only when that item is a transit.
    val sequenceEnd = maxOf(window.last, dhSplit.lastOrNull()?.lastSlotEnd() ?: window.last)

    val out =
        ordered.flatMap { item ->
            if (item !is SegmentWindow.PlannedSegment) {
                val run = item as LockRun
                val runIndex = indexOf.getValue(run)
                // The node uses the caller's Target when one shares the run target's display name.
                val target = byName[run.target.displayName] ?: run.target
                val entry = planned.entryFor(run.target)
                // Targets with an ephemeris and an entry are pointed at their
                // position at the run's midpoint.
                val now =
                    TargetPlanner.findEntry(session, run.target)
                        ?.takeIf { entry != null }
                        ?.let { ephemeris ->
                            val position = ephemeris.stateAt(TargetPlanner.midpoint(run))
                            target.copy(dso = target.dso.copy(raDeg = position.raDeg, decDeg = position.decDeg))
                        } ?: target
                val accepted = visit.findWindow(run)
                // reserved is sorted by start, so this is the earliest hold beginning at or after
                // the run's last slot end.
                val deadline = reserved.firstOrNull { it.first >= run.lastSlotEnd() }?.first
                // The next run in dhSplit, not in ordered, bounds this run, so a transit between
                // them does not shorten it. The last run gets the later of window end and its own
                // end.
                val nextStart =
                    dhSplit.getOrNull(runIndex + 1)?.let { TargetPlanner.effectiveStart(it) }
                        ?: maxOf(window.last, run.lastSlotEnd())
                // Example: nextStart 5000, a deadline at 4500 and an accepted window ending at
                // 4800 give end 4500. Missing values count as Long.MAX_VALUE.
                val end = minOf(
                    nextStart,
                    minOf(deadline ?: Long.MAX_VALUE, accepted?.window?.last ?: Long.MAX_VALUE),
                )
                val tracker = if (hasFilterReadouts) ShotChangeTracker().also { lastTracker = it } else null
                val body = bodyOf(run)
                val pinned = reservationParams(accepted)
                // A wait is added only when the reservation may start early and this run is the
                // first piece of that reservation's plan.
                val startAt =
                    accepted
                        ?.takeIf { it.mayStartEarly && run.firstSlotStart() == it.plan.firstSlotStart() }
                        ?.start
                // No entry gives a plain node. Skipped gives an imagesTonight node with exported
                // properties. Scheduled gives an orbital node followed by a tracking item.
                when (entry) {
                    null -> {
                        listOf(
                            buildTargetNode(
                                groupIds,
                                run,
                                now,
                                end,
                                session,
                                triggersId,
                                zone,
                                slotsByFilter,
                                controls,
                                tracker,
                                pinned,
                                body = body,
                                waitUntil = startAt,
                            ),
                        )
                    }
                    is TargetEntry.Skipped -> {
                        listOf(
                            buildTargetNode(
                                groupIds,
                                run,
                                now,
                                end,
                                session,
                                triggersId,
                                zone,
                                slotsByFilter,
                                controls,
                                tracker,
                                TargetPlanner.exportProperties(entry, settings) + pinned,
                                imagesTonight = true,
                                body = body,
                                waitUntil = startAt,
                            ),
                        )
                    }
                    is TargetEntry.Scheduled -> {
                        // The reservation id, when present, is merged after the planner's
                        // properties, so it wins on a key clash.
                        val entryParams = TargetPlanner.exportProperties(entry, settings) + pinned
                        // The stock fallback is the same run exported the
                        // recenter-split way, kept as a property of the node.
                        val orbital =
                            entryParams +
                                mapOf(
                                    "NightFrontRecenterMinutes" to JsonPrimitive(session.recenterMinutes),
                                    "NightFrontStockFallback" to
                                        JsonArray(
                                            buildTargetNodes(
                                                groupIds,
                                                run,
                                                target,
                                                end,
                                                session,
                                                triggersId,
                                                zone,
                                                slotsByFilter,
                                                controls,
                                                hasFilterReadouts,
                                                settings,
                                                TargetEntry.Skipped(entry.target, entry.priority, null),
                                                ::bodyOf,
                                                pinned,
                                                startAt,
                                            ),
                                        ),
                                )
                        // The offset is taken at the run's midpoint, the same instant the node is
                        // pointed at.
                        val rate = TargetPlanner.frameOffsetAt(session, run.target, TargetPlanner.midpoint(run))
                        listOf(
                            buildTargetNode(
                                groupIds,
                                run,
                                now,
                                end,
                                session,
                                triggersId,
                                zone,
                                slotsByFilter,
                                controls,
                                tracker,
                                orbital,
                                entry,
                                rate,
                                body = body,
                                waitUntil = startAt,
                            ),
                            setTracking(groupIds, triggersId),
                        )
                    }
                }
            } else {
                // Transit nodes get their own tracker, and only the final item receives
                // sequenceEnd as its end.
                val tracker = if (hasFilterReadouts) ShotChangeTracker().also { lastTracker = it } else null
                listOf(
                    buildSequenceTree(
                        groupIds,
                        item,
                        session,
                        triggersId,
                        zone,
                        tracker,
                        if (item === lastItem) sequenceEnd else null,
                    ),
                )
            }
        }
    // Resets the readout mode once at the end when the last tracker was forced.
    val tail =
        lastTracker?.takeIf { it.forced }?.let { listOf(setReadoutMode(groupIds, triggersId, -1)) }
            ?: emptyList()
    // The outer container has no parent; its items are the runs and transits followed by the
    // optional readout reset.
    return sequentialContainer(
        groupIds,
        triggersId,
        "TargetsForTonight",
        conditionsCollection(groupIds),
        sequenceItemsCollection(groupIds, out + tail),
        null,
    )
}

/**
 * Reserved windows whose hold starts inside [range], sorted by start. A
 * RESERVED slot directly preceded by a slew onto the same target that ends
 * exactly at the reservation's start is held from the slew's start.
 */
fun findReservedWindows(
    schedule: Schedule,
    range: LongRange,
): List<LongRange> = schedule.slots
    .indices
    .mapNotNull { i ->
        val slot = schedule.slots[i]

        if (slot.type != SlotType.RESERVED) {
            return@mapNotNull null
        }
        // A reservation is held from the start of an immediately preceding slew only when that
        // slew targets an equal target and ends exactly at the reservation start. Example: slew
        // 900–1000 and reserved 1000–2000 give 900..2000.
        val head =
            schedule.slots
                .getOrNull(i - 1)
                ?.takeIf {
                    it.type == SlotType.SLEW && it.target == slot.target && it.endEpochSec == slot.startEpochSec
                }?.startEpochSec ?: slot.startEpochSec
        // Only the hold's start must fall inside the range, both ends inclusive; the hold may
        // extend past range.last.
        if (head > range.last || range.first > head) {
            return@mapNotNull null
        }
        head..slot.endEpochSec
    }.sortedBy { it.first }

/**
 * One note per transit and per reservation outcome in the window at
 * [windowIndex], in start-time order.
 */
fun Schedule.describeWindowNotes(
    session: ImagingSession,
    windowIndex: Int,
    targetSettings: TargetSettings?,
    filters: List<FilterDefinition>,
    settings: ExportSettings,
): List<String> {
    // An unknown index yields no notes rather than an exception.
    val window = session.twilightRanges.sortedBy { it.first }.getOrNull(windowIndex) ?: return emptyList()
    val transits = collectTransits(this, session, window, targetSettings, filters)
    // Each note is paired with its start time so transit and reservation notes can be merged in
    // time order.
    val transitNotes = transits.map { transit ->
        transit.window.first to
            when (transit) {
                is SegmentWindow.PlannedSegment -> {
                    transit.describeTransit()
                }
                is SegmentWindow.ReservedSegment -> {
                    "${transit.hostLabel} reserved ${ReservationWalls.formatUtc(transit.reservedStartEpochSec)}–" +
                        "${ReservationWalls.formatUtc(transit.window.last)} UTC: not exported as a transit — " +
                        "${transit.reason} — so ${describeWindowState(
                            window,
                            transit.window,
                            transit.reservedStartEpochSec,
                        )}"
                }
            }
    }
    // Planned with the same arguments buildNinaSequence uses, so the notes describe the plan that
    // gets exported.
    val visit = planSchedule(this, session, window, settings, filters)
    // Without visit windows the transit notes are returned in collectTransits' order, unsorted.
    if (visit.visitWindows.isEmpty()) {
        return transitNotes.map { it.second }
    }
    val planned = TargetPlanner.buildSchedule(visit.runs, session, settings)
    val reservationNotes =
        visit.visitWindows.map { visitWindow ->
            visitWindow.window.first to describeReservation(visitWindow, this, session, window, planned)
        }
    // The sort is stable, so a transit note precedes a reservation note with the same start.
    return (transitNotes + reservationNotes).sortedBy { it.first }.map { it.second }
}

/**
 * Plain-language clause for what happens in [window] after a reservation
 * covering [clock] that started at [firstIncident].
 */
fun Schedule.describeWindowState(
    window: LongRange,
    clock: LongRange,
    firstIncident: Long,
): String {
    // True when any imaging slot starts at or after the reservation's end and inside the window.
    val imaging = slots.any { it.isImaging && it.startEpochSec >= clock.last && it.startEpochSec in window }
    val asOf = ReservationWalls.formatUtc(firstIncident)
    val behindEnd = firstIncident < clock.first
    // Example: clock 1000..2000, firstIncident 900 and an imaging slot at 2100 in the window
    // select the first clause. firstIncident 1000 with no such slot gives "the sequence ends at"
    // that time.
    return when {
        behindEnd && imaging -> {
            "the next target images through the window, which is already open"
        }
        behindEnd -> {
            "nothing runs in the window, which is already open"
        }
        imaging -> {
            "the next target images through the window from $asOf UTC"
        }
        else -> {
            "the sequence ends at $asOf UTC"
        }
    }
}

/**
 * Minimum altitude for the altitude condition: the horizon profile's lowest
 * altitude when the profile is usable, the scalar floor otherwise.
 */
internal fun ImagingSession.getHorizonAltitude(): Double {
    val profile = criteria.horizon
    // A profile with fewer than two points falls back to the scalar floor. Otherwise the profile's
    // lowest altitude is used, the least strict point.
    return if (profile != null && profile.hasAtLeastTwoPoints()) profile.minAltitudeDeg else criteria.minAltitudeDeg
}

/**
 * One target container: optional wait, slew and center, guiding, and an
 * inner loop with the run's exposures, ending at [end].
 */
private fun buildTargetNode(
    ids: IdSequence,
    run: LockRun,
    now: Target,
    end: Long,
    session: ImagingSession,
    parentId: String,
    zone: ZoneId,
    filterSlots: Map<String, Int>,
    controls: CameraControls,
    tracker: ShotChangeTracker? = null,
    properties: Map<String, JsonElement> = emptyMap(),
    entry: TargetEntry.Scheduled? = null,
    rate: OrbitalsOffset? = null,
    imagesTonight: Boolean = false,
    body: FilterSchedule? = null,
    waitUntil: Long? = null,
): JsonObject {
    val target = run.target
    // The container id is drawn before any child so children can name it as parent. Ids then
    // follow wait, tracking, center, guiding and loop in that order.
    val containerId = ids.nextId()
    val waitItem = waitUntil?.let { waitForTime(ids, containerId, it, zone) }
    val trackingItem = entry?.let { setTelescopeShiftRate(ids, containerId) }
    // Centering uses the possibly repointed coordinates in now, and the final flag is set only for
    // scheduled entries.
    val centerItem = centerAndRotate(ids, containerId, now.dso.raDeg, now.dso.decDeg, now.rotationAngleDeg, entry != null)
    val guidingItem = startGuiding(ids, containerId)
    val loopId = ids.nextId()
    // The inner loop stops at end, which may reach past the run's last slot. The outer container's
    // time condition below uses run.lastSlotEnd instead.
    val loopConditions = conditionsCollection(ids, listOf(timeCondition(ids, loopId, end, zone, imagesTonight)))
    // A cycle body takes precedence. Otherwise slot-derived segments are used, with each
    // Unscheduled marker becoming a dither item.
    val exposures =
        if (body != null) {
            buildPlanExposures(ids, loopId, body, filterSlots, controls, tracker)
        } else {
            buildExposureRuns(run.slots).flatMap { segment ->
                when (segment) {
                    is ObservingSegment.Segment -> buildFilterExposure(ids, loopId, segment, filterSlots, controls, tracker)
                    ObservingSegment.Unscheduled -> listOf(dither(ids, loopId))
                }
            }
        }
    // When a body exists it is also attached to the loop as an exported property.
    val imagingLoop =
        sequentialContainer(
            ids,
            loopId,
            "Targets_For_Tonight",
            loopConditions,
            sequenceItemsCollection(ids, exposures),
            containerId,
            if (body == null) emptyMap() else mapOf("NightFrontExposureCycle" to buildExport(body, target)),
        )
    // The outer container runs once, bounded by the run's end time and by altitude above the
    // horizon floor.
    val conditions =
        conditionsCollection(
            ids,
            listOf(
                timeCondition(ids, containerId, run.lastSlotEnd(), zone, imagesTonight),
                altitudeCondition(ids, containerId, now.dso.raDeg, now.dso.decDeg, session.getHorizonAltitude()),
                loopCondition(ids, containerId, 1),
            ),
        )
    // Scheduled entries get an orbital container with a shift-rate item and trigger; all others
    // get a deep-sky container without tracking.
    if (entry != null) {
        return orbitalObjectContainer(
            ids,
            containerId,
            target.displayName,
            entry.count,
            entry.label,
            now.dso.raDeg,
            now.dso.decDeg,
            now.rotationAngleDeg,
            rate,
            conditions,
            sequenceItemsCollection(ids, listOfNotNull(waitItem, trackingItem, centerItem, guidingItem, imagingLoop)),
            listOf(setTelescopeShiftRateTrigger(ids, containerId)),
            parentId,
            target.targetId,
            properties,
        )
    }
    return deepSkyObjectContainer(
        ids,
        containerId,
        target.displayName,
        now.dso.raDeg,
        now.dso.decDeg,
        now.rotationAngleDeg,
        conditions,
        sequenceItemsCollection(ids, listOfNotNull(waitItem, centerItem, guidingItem, imagingLoop)),
        parentId,
        properties,
        target.targetId,
    )
}

/**
 * The run split at its recenters, one target node per piece, each pointed
 * at the ephemeris position at the piece's midpoint. Only the first piece
 * keeps the reservation's start time.
 */
private fun buildTargetNodes(
    ids: IdSequence,
    run: LockRun,
    target: Target,
    end: Long,
    session: ImagingSession,
    parentId: String,
    zone: ZoneId,
    filterSlots: Map<String, Int>,
    controls: CameraControls,
    readouts: Boolean,
    settings: ExportSettings,
    entry: TargetEntry.Skipped,
    bodyOf: (LockRun) -> FilterSchedule?,
    pinned: Map<String, JsonElement>,
    waitUntil: Long?,
): List<JsonElement> {
    // Throws when no ephemeris entry exists for the target.
    val ephemeris = TargetPlanner.findEntry(session, run.target)!!
    val pieces = TargetPlanner.splitAtRecenters(run)
    // Each piece ends where the next piece effectively starts, and the last ends at end. Only
    // index 0 keeps waitUntil.
    return pieces.mapIndexed { index, piece ->
        val position = ephemeris.stateAt(TargetPlanner.midpoint(piece))
        val now = target.copy(dso = target.dso.copy(raDeg = position.raDeg, decDeg = position.decDeg))
        val pieceEnd = pieces.getOrNull(index + 1)?.let { TargetPlanner.effectiveStart(it) } ?: end
        // Each piece gets a fresh tracker that is never recorded as lastTracker, so these nodes do
        // not trigger the final readout reset.
        buildTargetNode(
            ids,
            piece,
            now,
            pieceEnd,
            session,
            parentId,
            zone,
            filterSlots,
            controls,
            if (readouts) ShotChangeTracker() else null,
            TargetPlanner.exportProperties(entry, settings) + pinned,
            imagesTonight = true,
            body = bodyOf(piece),
            waitUntil = waitUntil?.takeIf { index == 0 },
        )
    }
}

/**
 * The reservation id property for an accepted reservation, empty otherwise.
 */
fun reservationParams(accepted: ReservationOutcome.Accepted?): Map<String, JsonElement> = if (accepted == null) {
    emptyMap()
} else {
    // The property holds the id of the accepted reservation's target.
    mapOf("NightFrontReservationId" to JsonPrimitive(accepted.target.id))
}

/**
 * The exported slots inside [window], sorted by start, split into lock runs
 * and merged across zero-length slews.
 */
fun sortedSlotsInWindow(
    schedule: Schedule,
    window: LongRange,
): List<LockRun> = schedule.slots
    .filter {
        // Both window bounds are inclusive. Holds found in the same window keep zero-length-slew
        // merges from crossing a reservation.
        isInterrupting(it) && it.startEpochSec in window
    }.sortedBy { it.startEpochSec }
    .let(::splitBySlew)
    .mergeSlotsInWindows(findReservedWindows(schedule, window))

/**
 * One filter's worth of imaging as direct children: `SwitchFilter` plus
 * `TakeExposure` when count is 1, otherwise a loop container named
 * `"{n}x{sec}s"` that repeats them count times.
 */
private fun buildFilterExposure(
    ids: IdSequence,
    dso: String,
    run: ObservingSegment.Segment,
    filterMap: Map<String, Int>,
    controls: CameraControls,
    tracker: ShotChangeTracker?,
): List<JsonElement> {
    // The value from applyOffset for the plan's offset is passed to takeExposure after the plan's
    // gain.
    val gain = controls.applyOffset(run.plan.offset)
    val name = run.plan.filter.name
    // A missing filter throws IllegalStateException with this message, failing the whole export.
    val wheelIdx =
        filterMap[name.lowercase()]
            ?: error(
                "Filter '$name' is not in the filter registry, so its filter-wheel slot is unknown. " +
                    "Add it on the Imaging System page (Filter Definitions) before exporting.",
            )
    // The tracker may prepend readout-change items; without a tracker nothing is prepended.
    val head = tracker?.update(ids, dso, run.plan.readoutMode).orEmpty()
    // A single frame is placed directly under dso. A count of 10 at 300 seconds instead becomes
    // one looping container whose loop condition repeats its filter switch and exposure 10 times.
    return if (run.exposureCount == 1) {
        head +
            listOf(
                switchFilter(ids, dso, name, wheelIdx),
                takeExposure(ids, dso, run.plan.exposureSeconds, run.plan.gain, gain),
            )
    } else {
        // The container id is drawn before its children's ids so they can reference it.
        val containerId = ids.nextId()
        val body =
            sequenceItemsCollection(
                ids,
                listOf(
                    switchFilter(ids, containerId, name, wheelIdx),
                    takeExposure(ids, containerId, run.plan.exposureSeconds, run.plan.gain, gain),
                ),
            )
        val loop = conditionsCollection(ids, listOf(loopCondition(ids, containerId, run.exposureCount)))
        head +
            listOf(
                sequentialContainer(
                    ids,
                    containerId,
                    "${run.exposureCount}x${run.plan.exposureSeconds}s",
                    loop,
                    body,
                    dso,
                ),
            )
    }
}

/**
 * A cycle body's imaging in its cycle order, one single-frame exposure per
 * entry, followed by a dither when any plan takes frames.
 */
private fun buildPlanExposures(
    ids: IdSequence,
    dso: String,
    schedule: FilterSchedule,
    filterMap: Map<String, Int>,
    controls: CameraControls,
    tracker: ShotChangeTracker?,
): List<JsonElement> {
    // Forcing the tracker is what later makes buildNinaSequence append the readout reset when this
    // node is the last built.
    tracker?.setForced(true)
    val plans = schedule.plans
    val exposures =
        schedule.sequence.flatMap { index ->
            buildFilterExposure(ids, dso, ObservingSegment.Segment(plans[index], 1), filterMap, controls, tracker)
        }
    // At most one dither closes the cycle, added when any plan has a positive ditherFrequency.
    return if (plans.any { it.ditherFrequency > 0 }) exposures + dither(ids, dso) else exposures
}
