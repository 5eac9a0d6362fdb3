/*
 * Builds the exported sequence tree for one twilight window of a scheduled night. buildTarets
 * first selects the window's slots, groups them into runs, merges continuing runs, and then
 * renders each run through buildTarget. buildTarget turns the slots into a flat list of filter
 * runs and breaks with segmentImaging, then renders each filter run through filterRunItems. A
 * single IdCounter is threaded through every helper, so ids follow the order in which nodes are
 * created. An optional ReadoutModeTracker per run carries the camera readout mode across that
 * run's filter runs.
 */
package com.taldarix.nightfront.sequence

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterRegistryEntry
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.groupIntoRuns
import com.taldarix.nightfront.model.resolveZone
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** JSON settings used for exported sequences. */
val sequenceJson: Json = Json { e(true) }

/**
 * Turns the scheduled night into a sequence tree: a root "TargetsForTonight" container holding one
 * deep-sky-object container per imaging run, each with a "Targets_For_Tonight" work container of
 * filter switches and exposures.
 */
fun buildTargets(
    schedule: Schedule,
    session: ImagingSession,
    twilightIndex: Int,
    targets: List<Target>,
    filters: List<FilterRegistryEntry>,
): JsonObject {
    // Windows are indexed after sorting by start, so twilightIndex counts from the earliest
    // window; an index past the end throws.
    val range = session.twilightRanges.sortedBy { it.first }[twilightIndex]
    val nightSlots = schedule.slots.filter {
        (it.isImaging || it.type == SlotType.DITHER ||
            it.type == SlotType.MERIDIAN_FLIP || it.type == SlotType.SLEW) &&
            it.startEpochSec in range
    }

    // Runs that continue the previous run's target are folded into it before rendering.
    val runs = mergeAdjacent(groupIntoRuns(nightSlots.sortedBy { it.startEpochSec }))

    // Each filter's wheel position is its index in the registry list, matched case-insensitively;
    // when two names differ only by case, the later index wins.
    val filterByName = filters
        .mapIndexed { index, entry -> entry.name.lowercase(Locale.ROOT) to index }
        .toMap()
    // Targets with the same name collapse to the last one; a run whose name has no match renders
    // its own target.
    val dsoByName = targets.associateBy { it.name }
    val counter = IdCounter()
    // The root takes the counter's first id, "1", and every child names it as its parent.
    val rootName = counter.nextId()
    val zone = resolveZone(session.location)

    // Readout modes are only tracked when some imaging slot asks for one.
    val tracksReadoutMode = runs.any { run ->
        run.slots.any { it.isImaging && it.imaging?.filterPlan?.readoutMode != null }
    }
    // Only the last run's tracker decides the closing reset, because each run gets a fresh
    // tracker.
    var lastTracker: ReadoutModeTracker? = null
    val rootItems = runs.mapIndexed { index, run ->
        val target = dsoByName[run.target.name] ?: run.target
        // Each run ends at the next run's start; the final run ends at the later of the window end
        // and its own end. With runs starting at 1000 and 5000, a window ending at 9000 and a last
        // run ending at 8000, the boundaries are 5000 and 9000.
        val boundaryEpochSec = runs.getOrNull(index + 1)?.startEpochSec ?: maxOf(range.last, run.endEpochSec)
        val tracker = if (tracksReadoutMode) ReadoutModeTracker().also { lastTracker = it } else null
        buildTarget(counter, run, target, boundaryEpochSec, session, rootName, zone, filterByName, tracker)
    }
    // Put the camera back to its default readout mode when the last target changed it.
    val resetItems = lastTracker
        ?.takeIf { it.current != null && it.current != -1 }
        ?.let { listOf(setReadoutMode(counter, rootName, -1)) }
        ?: emptyList()
    return sequentialContainer(
        counter, rootName, "TargetsForTonight",
        conditionSet(counter),
        itemSet(counter, rootItems + resetItems),
        null,
    )
}

/** Appends a run to the previous one when it continues the same target. */
fun mergeAdjacent(runs: List<LockRun>): List<LockRun> {
    // Merging is order-dependent: a run folds into the previous output entry only when its first
    // slot is a continuation and both runs hold the very same target instance (identity, not
    // equality).
    val merged = mutableListOf<LockRun>()
    for (run in runs) {
        val previous = merged.lastOrNull()
        val continues = run.slots.firstOrNull()?.isContinuation == true
        if (previous != null && continues && previous.target === run.target) {
            merged[merged.lastIndex] = previous.copy(slots = previous.slots + run.slots)
            continue
        }
        merged.add(run)
    }
    return merged
}

/**
 * Collapses ordered slots into frame runs and breaks. For example, A×2, A×3, DITHER, SLEW, B×1
 * yields FilterRun(A,5), Break, FilterRun(B,1). The slew adds nothing here because the dither
 * already flushed the open run. A leading or trailing dither still yields a Break.
 */
private fun segmentImaging(slots: List<ScheduleSlot>): List<PlanStep> {
    val steps = mutableListOf<PlanStep>()
    var plan: FilterPlan? = null
    var count = 0

    fun flush() {
        val current = plan
        // Runs whose frames sum to zero are dropped.
        if (current != null && count > 0) {
            steps.add(PlanStep.FilterRun(current, count))
        }
        plan = null
        count = 0
    }

    fun addBreak() {
        // Consecutive breaks collapse into one, so a dither next to a flip renders a single
        // Dither.
        if (steps.lastOrNull() != PlanStep.Break) {
            steps.add(PlanStep.Break)
        }
    }

    var slewPending = false
    for (slot in slots) {
        when (slot.type) {
            SlotType.IMAGING -> {
                // An IMAGING slot without imaging data throws here.
                val filterPlan = slot.imaging!!.filterPlan
                if (slewPending) {
                    // A slew adds a break only between two runs; a slew before the first imaging
                    // slot just resets state.
                    val hadRun = plan != null
                    flush()
                    if (hadRun) addBreak()
                    slewPending = false
                }
                if (filterPlan == plan) {
                    count += slot.frameCount
                } else {
                    flush()
                    plan = filterPlan
                    count = slot.frameCount
                }
            }
            SlotType.DITHER, SlotType.MERIDIAN_FLIP -> {
                flush()
                addBreak()
                slewPending = false
            }
            SlotType.SLEW -> slewPending = true
            else -> {}
        }
    }
    flush()
    return steps
}

/**
 * Renders one run as a deep-sky-object container holding centre-and-rotate, start-guiding and the
 * imaging block.
 */
private fun buildTarget(
    counter: IdCounter,
    run: LockRun,
    target: Target,
    boundaryEpochSec: Long,
    session: ImagingSession,
    rootName: String,
    zone: ZoneId,
    filterByName: Map<String, Int>,
    readoutModes: ReadoutModeTracker?,
): JsonObject {
    val runTarget = run.target
    val name = counter.nextId()
    val centering = centerAndRotate(counter, name, target.dso.ra, target.dso.dec, target.rotationAngleDeg)
    val guiding = startGuiding(counter, name)

    val blockName = counter.nextId()
    // The inner block stops at the boundary passed in, which can extend past the run's own end.
    // The outer container below stops at run.endEpochSec.
    val blockConditions = conditionSet(counter, listOf(timeCondition(counter, blockName, boundaryEpochSec, zone)))
    val blockItems = segmentImaging(run.slots).flatMap { step ->
        when (step) {
            is PlanStep.FilterRun -> filterRunItems(counter, blockName, step, filterByName, readoutModes)
            PlanStep.Break -> listOf(dither(counter, blockName))
        }
    }
    val block = sequentialContainer(
        counter, blockName, "Targets_For_Tonight", blockConditions, itemSet(counter, blockItems), name,
    )

    // An enabled horizon profile overrides the site's minimum altitude.
    val minAltitudeDeg = session.site.horizonProfile?.takeIf { it.enabled }?.minAltitudeDeg
        ?: session.site.minAltitudeDeg
    // The outer container ends on time or minimum altitude, and its loop count of 1 runs the items
    // once.
    val conditions = conditionSet(
        counter,
        listOf(
            timeCondition(counter, name, run.endEpochSec, zone),
            altitudeCondition(counter, name, target.dso.ra, target.dso.dec, minAltitudeDeg),
            loopCondition(counter, name, 1),
        ),
    )

    return deepSkyObject(
        counter, name, runTarget.name,
        target.dso.ra, target.dso.dec, target.rotationAngleDeg,
        conditions,
        itemSet(counter, listOf(centering, guiding, block)),
        rootName, runTarget.targetId,
    )
}

private fun filterRunItems(
    counter: IdCounter,
    parentId: String,
    filterRun: PlanStep.FilterRun,
    filterByName: Map<String, Int>,
    readoutModes: ReadoutModeTracker?,
): List<JsonElement> {
    val filterName = filterRun.filterPlan.filterName
    // An unregistered filter aborts the whole export with an IllegalStateException.
    val position = filterByName[filterName.lowercase(Locale.ROOT)]
        ?: error(
            "Filter '" + filterName +
                "' is not in the filter registry, so its filter-wheel slot is unknown. Add it on the Imaging System page (Filter Definitions) before exporting.",
        )
    // Any readout-mode change is emitted before the run, outside the loop container, so it runs
    // once.
    val modeChange = readoutModes?.changeTo(counter, parentId, filterRun.filterPlan.readoutMode) ?: emptyList()
    if (filterRun.count == 1) {
        return modeChange + listOf(
            switchFilter(counter, parentId, filterName, position),
            takeExposure(counter, parentId, filterRun.filterPlan.exposureSec, filterRun.filterPlan.gain, filterRun.filterPlan.offset),
        )
    }
    // Several frames at one plan run as a looped container.
    val loopName = counter.nextId()
    val loopItems = itemSet(
        counter,
        listOf(
            switchFilter(counter, loopName, filterName, position),
            takeExposure(counter, loopName, filterRun.filterPlan.exposureSec, filterRun.filterPlan.gain, filterRun.filterPlan.offset),
        ),
    )
    val loopConditions = conditionSet(counter, listOf(loopCondition(counter, loopName, filterRun.count)))
    return modeChange + listOf(
        sequentialContainer(
            counter, loopName, "${filterRun.count}x${filterRun.filterPlan.exposureSec}s",
            loopConditions, loopItems, parentId,
        ),
    )
}
