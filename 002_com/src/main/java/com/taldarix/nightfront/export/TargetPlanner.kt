package com.taldarix.nightfront.export

import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.MotionModel
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TailOffsetTrack
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.model.toFixedPosition
import com.taldarix.nightfront.scheduler.quarterOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The plan side of the Orbitals export: which targets the export names as
 * Orbitals objects, how each run is cut at its re-centers, which properties an
 * emitted object carries, and the text that describes how each target is
 * exported.
 */
object TargetPlanner {

    /**
     * Builds the registry of moving targets that have a run in [lockRuns],
     * keyed by target id, each either scheduled as an Orbitals object or
     * skipped with the reason.
     */
    fun buildSchedule(
        lockRuns: List<LockRun>,
        session: ImagingSession,
        settings: ExportSettings,
    ): TargetRegistry {
        val motions = session.motions
        if (motions.isEmpty()) return TargetRegistry.EMPTY
        val motionIds = motions.mapTo(HashSet()) { it.targetId }
        val targetsById = LinkedHashMap<String, Target>()
        for (run in lockRuns) {
            val id = run.target.targetId ?: continue
            // The first run seen supplies the Target kept for each id. Runs whose target has no
            // id, or no authored motion, are ignored.
            if (id in motionIds) targetsById.putIfAbsent(id, run.target)
        }
        if (targetsById.isEmpty()) return TargetRegistry.EMPTY

        val targets = targetsById.values.toList()
        // Priority follows the earliest run of each target, then the name.
        val earliestStart = HashMap<String, Long>()
        for (run in lockRuns) {
            val id = run.target.targetId ?: continue
            if (id in targetsById) {
                // Keeps the smallest firstSlotStart across all of a target's runs.
                earliestStart.merge(id, run.firstSlotStart(), ::minOf)
            }
        }
        val ordered = targets.sortedWith(
            compareBy<Target> { earliestStart[it.targetId] ?: Long.MAX_VALUE }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.displayName },
        )

        val entries = LinkedHashMap<String, TargetEntry>()
        // The first target to be scheduled. Every later target is skipped with a priority conflict
        // naming it, unless orbitalsEveryTarget is set.
        var occupant: Target? = null
        ordered.forEachIndexed { i, target ->
            val priority = i + 1
            val identity = settings.identities[target.targetId]
            val orbitalsName = identity?.orbitalsName?.takeIf(String::isNotBlank)
            val objectType = identity?.objectType
            val entry = when {
                // When Orbitals is not installed the reason is null, so describeTarget adds no ",
                // not as an Orbitals container" clause.
                !settings.orbitalsInstalled ->
                    TargetEntry.Skipped(target, priority, null)

                !settings.importerBuildsOrbitals ->
                    TargetEntry.Skipped(target, priority, settings.noImporterReason)

                orbitalsName == null ->
                    TargetEntry.Skipped(target, priority, "it has no Orbitals name in the config")

                objectType == null ->
                    TargetEntry.Skipped(
                        target,
                        priority,
                        "its kind is not one this build knows how to name to Orbitals",
                    )

                // A target framed off its head needs an importer that can offset a frame.
                !settings.importerOffsetsOrbitals
                    && findOrbitalsEntry(session, target) != null ->
                    TargetEntry.Skipped(
                        target,
                        priority,
                        "its frame offset needs an Orbitals the NINA plugin reports" +
                            " can offset a frame — update Orbitals (NINA › Options › Plugins)" +
                            " and the NightFront plugin",
                    )

                // Only the first scheduled target gets the Orbitals object unless every target may.
                occupant == null || settings.orbitalsEveryTarget -> {
                    // Only the first scheduled target becomes the occupant. With
                    // orbitalsEveryTarget, later targets are scheduled as well, without replacing
                    // it.
                    if (occupant == null) occupant = target
                    TargetEntry.Scheduled(target, priority, orbitalsName, objectType)
                }

                else ->
                    TargetEntry.Skipped(
                        target,
                        priority,
                        OrbitalsMessages.priorityConflict(occupant.displayName),
                    )
            }
            // Not null here, because targets only come from targetsById, which is keyed by a
            // non-null id.
            entries[target.targetId!!] = entry
        }
        return TargetRegistry(entries)
    }

    /**
     * Cuts one run at its re-centers. Each re-center starts a new slice; the
     * slice before it loses the slots after its last imaging slot. A slice
     * without imaging joins the next slice, or the previous one when it is
     * last. Each resulting slice starts at its first imaging slot.
     */
    fun splitAtRecenters(run: LockRun): List<LockRun> {
        if (run.slots.none { it.type == SlotType.RECENTER }) return listOf(run)
        // The first slice collects the slots before the first re-center and may stay empty; the
        // merge loop folds it into the next slice.
        val slices = mutableListOf(mutableListOf<ScheduleSlot>())
        for (slot in run.slots) {
            if (slot.type == SlotType.RECENTER) {
                val last = slices.last()
                // Trailing non-imaging slots are dropped only when the slice has imaging. A slice
                // with none stays whole, so the merge below keeps all of its slots.
                val lastImaging = last.indexOfLast { it.isImaging }
                if (lastImaging >= 0) {
                    while (last.size > lastImaging + 1) {
                        last.removeAt(last.lastIndex)
                    }
                }
                slices += mutableListOf(slot)
                continue
            }
            slices.last() += slot
        }
        var i = 0
        while (slices.size > 1 && i < slices.size) {
            // The receiver slices[i + 1] is evaluated before removeAt(i) runs, so the slice that
            // followed i gets the removed slots at its front. A slice without imaging that is last
            // goes to the end of the one before it; i - 1 is at least 0 there because more than
            // one slice remains.
            when {
                slices[i].any { it.isImaging } -> i++
                i + 1 < slices.size -> slices[i + 1].addAll(0, slices.removeAt(i))
                else -> slices[i - 1].addAll(slices.removeAt(i))
            }
        }
        // One slice left means every later slice merged back. The original run is returned, with
        // any trailing slots trimmed before a re-center restored. A run with no imaging also ends
        // here, so the first { isImaging } below always finds a slot.
        if (slices.size == 1) return listOf(run)
        return slices.map { slice ->
            val node = slice.first { it.isImaging }
            // Each slice is stamped with its first imaging start even when it opens with a
            // re-center slot.
            LockRun(run.target, slice, node.startEpochSec)
        }
    }

    /**
     * The instant an emitted object engages its target: the first slot when
     * the run opens with a re-center, otherwise its first imaging.
     */
    fun effectiveStart(run: LockRun): Long =
        if (run.slots.first().type == SlotType.RECENTER) run.firstSlotStart()
        else run.firstImagingEpochSec

    /** The middle of the visit, from its first imaging to its last slot's end. */
    fun midpoint(run: LockRun): Long = (run.firstImagingEpochSec + run.lastSlotEnd()) / 2

    /** The re-center duration, in seconds. */
    fun recenterIntervalSeconds(session: ImagingSession): Long =
        (session.criteria.slewCenterRotateMinutes * 60).toLong().quarterOf()

    /**
     * One target = one emitted object. Reference identity covers targets that
     * carry no id.
     */
    fun sameTarget(a: Target, b: Target): Boolean = a === b ||
        (a.targetId != null && a.targetId == b.targetId)

    /** The authored motion of [target], or null when it has none. */
    fun findEntry(session: ImagingSession, target: Target): MotionModel? {
        val targetId = target.targetId ?: return null
        val movingTarget = session.motions.firstOrNull { it.targetId == targetId }
        return movingTarget?.model
    }

    /** The offset-framing motion of [target], or null when it has none. */
    fun findOrbitalsEntry(session: ImagingSession, target: Target): TailOffsetTrack? =
        findEntry(session, target) as? TailOffsetTrack

    /**
     * The frame offset for [target] at [epochSec], or null when the target
     * has no offset-framing motion or no positive separation.
     */
    fun frameOffsetAt(session: ImagingSession, target: Target, epochSec: Long): OrbitalsOffset? {
        val entry = findOrbitalsEntry(session, target) ?: return null
        // The negated test also rejects NaN, not just zero and negative separations.
        if (!(entry.separationArcsec > 0.0)) return null
        return OrbitalsOffset(
            separationArcsec = entry.separationArcsec,
            positionAngleDeg = entry.angleAt(epochSec),
        )
    }

    /**
     * The `NightFront*` properties one emitted object carries: the rank, and
     * the Orbitals name and object type where the config gives them.
     */
    fun exportProperties(entry: TargetEntry, settings: ExportSettings): Map<String, JsonElement> {
        val identity = settings.identities[entry.target.targetId]
        return buildMap {
            // Priorities start at 1 in the order built by buildSchedule.
            put("NightFrontMovingRank", JsonPrimitive(entry.priority))
            identity?.orbitalsName?.takeIf(String::isNotBlank)?.let {
                put("NightFrontOrbitalsName", JsonPrimitive(it))
            }
            identity?.objectType?.let {
                put("NightFrontOrbitalsObjectType", JsonPrimitive(it))
            }
        }
    }

    /**
     * How each target is exported over all nights: one line per distinct
     * description, prefixed by the dates it applies to.
     */
    fun describeNights(
        schedule: Schedule,
        session: ImagingSession,
        settings: ExportSettings,
        filters: List<FilterDefinition>,
    ): List<String> {
        val zone = resolveZoneId(session.location)
        val merged = linkedMapOf<String, MutableList<String>>()
        val ranges = session.twilightRanges.sortedBy { it.first }
        ranges.forEachIndexed { index, range ->
            val day = Instant.ofEpochSecond(range.first).atZone(zone).toLocalDate().toString()
            for (line in describeTarget(schedule, session, index, settings, filters)) {
                // Identical lines from different nights share one entry, and each date is listed
                // once. Lines keep the order in which they first appeared.
                merged.getOrPut(line) { mutableListOf() }.let { if (day !in it) it += day }
            }
        }
        return merged.map { (line, days) -> days.joinToString(", ") + ": " + line }
    }

    /**
     * How one night's targets are exported, one line per target in priority
     * order, plus a note when the re-center interval falls back to its default.
     */
    fun describeTarget(
        schedule: Schedule,
        session: ImagingSession,
        index: Int,
        settings: ExportSettings,
        filters: List<FilterDefinition>,
    ): List<String> {
        // The sort matches the one in describeNights, so the same index names the same range. An
        // out-of-range index gives no lines.
        val range = session.twilightRanges.sortedBy { it.first }.getOrNull(index) ?: return emptyList()
        val rangeNights = planSchedule(schedule, session, range, settings, filters).runs
        // Rebuilt for each night, so priority and the Orbitals occupant depend only on that
        // night's runs.
        val registry = buildSchedule(rangeNights, session, settings)
        if (registry.isEmpty) return emptyList()
        val entries = registry.entries().sortedBy { it.priority }
        val targetLines = entries.map { entry ->
            val name = entry.target.displayName
            when (entry) {
                is TargetEntry.Scheduled -> {
                    val trap = findOrbitalsEntry(session, entry.target)
                    // Framed only for a positive separation, the same rule frameOffsetAt uses.
                    val framed = (trap?.separationArcsec ?: 0.0) > 0.0
                    val how = when {
                        framed -> "keeps the frame a fixed angle and distance from it as it moves"
                        else -> "keeps it at its live position"
                    }
                    "$name: exported as an Orbitals container (\"${entry.label}\")" +
                        " — NINA's Orbitals plugin $how and sets the mount's tracking" +
                        " rate to follow it; sidereal tracking is restored after it. If" +
                        " that NINA's Orbitals is missing or does not know the name, the" +
                        " NINA plugin re-centers it every ${session.recenterMinutesOrDefault()} min" +
                        " instead and says so"
                }
                is TargetEntry.Skipped -> {
                    val how = entry.label?.let { ", not as an Orbitals container: $it" } ?: ""
                    val cadence = recenterIntervalSeconds(session)
                    // Each re-center that splits a run adds one slice. A run cut into 3 slices
                    // therefore counts 2 re-centers.
                    val rechecks = rangeNights
                        .filter { sameTarget(it.target, entry.target) }
                        .sumOf { splitAtRecenters(it).size - 1 }
                    val split = when {
                        rechecks == 0 -> "; no visit tonight lasts long enough to need a " +
                            "re-center, so each is centered once, for its middle"
                        else -> "; $rechecks re-center${if (rechecks == 1) "" else "s"} " +
                            "tonight, each about $cadence s, which the plan budgets"
                    }
                    // Matched by exact text against the skip reason in buildSchedule. If either
                    // string changes alone, the not-tracked sentence silently disappears.
                    val untracked = when (entry.label) {
                        "its frame offset needs an Orbitals the NINA plugin reports" +
                            " can offset a frame — update Orbitals (NINA › Options › Plugins)" +
                            " and the NightFront plugin" ->
                            "Between re-centers it is not tracked. "
                        else -> ""
                    }
                    "$name: exported as a plain target re-centered every " +
                        "${session.recenterMinutesOrDefault()} min at the positions" +
                        " NightFront computes$how$split. $untracked" +
                        describeMotion(entry.target, rangeNights, session, settings.pixelScaleArcsecPerPx)
                }
            } + describeFraming(entry.target, rangeNights, session)
        }
        val notes = buildList {
            // Added only when some target is skipped, because only skipped targets rely on the
            // re-center interval here.
            if (session.isRecenterDisabled && entries.any { it is TargetEntry.Skipped }) {
                add(
                    "The re-center interval ${session.recenterMinutes} min is not a" +
                        " whole number of minutes from 1 up, so the default " +
                        "10 min is used",
                )
            }
        }
        return targetLines + notes
    }

    /**
     * The offset the object is framed at, relative to the head and the tail,
     * at the middle of the target's first run; empty when the target has no
     * offset-framing motion or no run.
     */
    private fun describeFraming(
        target: Target,
        rangeNights: List<LockRun>,
        session: ImagingSession,
    ): String {
        val entry = findOrbitalsEntry(session, target) ?: return ""
        val representative = rangeNights.firstOrNull { sameTarget(it.target, target) } ?: return ""
        val geometry = entry.base.tailDirectionAt(midpoint(representative))
        // mod keeps the result in 0..359 for negative angles. For example, -10.4 rounds to -10,
        // which becomes 350.
        val fromTail = entry.angleFromTailDeg.roundToInt().mod(360)
        val tailPa = geometry.positionAngleDeg.roundToInt().mod(360)
        val phase = if (geometry.isNearEdgeOn) {
            "; its phase angle is ${formatOneDecimal(geometry.phaseAngleDeg)}" +
                "° tonight, so its tail lies nearly along the line of sight and its direction on the sky says little"
        } else {
            ""
        }
        return ". Framed ${formatOneDecimal(entry.separationArcsec / 60.0)}′ off the head, $fromTail" +
            "° from the tail (tail PA $tailPa° tonight)$phase"
    }

    /**
     * The motion of [target] during one sub: the longest imaging exposure of
     * its runs, the sky motion per minute at its first run's midpoint, the
     * drift over that exposure and the pixel scale when it is finite and
     * positive. Null when the target has no authored motion.
     */
    fun computeMotion(
        target: Target,
        rangeNights: List<LockRun>,
        session: ImagingSession,
        pixelScaleArcsecPerPx: Double?,
    ): TrackingBudget? {
        val entry = findEntry(session, target) ?: return null
        // The fixed-position form is used when toFixedPosition gives one, otherwise the authored
        // model.
        val model = toFixedPosition(entry) ?: entry
        val runs = rangeNights.filter { sameTarget(it.target, target) }
        // The exposure is the largest filterPlan.count over every imaging slot in the target's
        // runs.
        val exposureSec = runs
            .flatMap { run -> run.slots.filter { it.isImaging } }
            .maxOf { it.block!!.filterPlan.exposureSeconds }
        // Sky motion over one minute, sampled ±30 s about the first run's midpoint.
        val midpoint = midpoint(runs.first())
        // Samples 60 s apart, so their separation in arcseconds is the motion per minute.
        val a = model.stateAt(midpoint - 30)
        val b = model.stateAt(midpoint + 30)
        val subArcsec = angularSeparation(
            a.raDeg, a.decDeg, b.raDeg, b.decDeg,
        ) * 3600.0
        // For example, 2″ between the samples and a 300 s sub give 2 × 300 / 60 = 10″ of drift.
        val drift = subArcsec * exposureSec / 60.0
        return TrackingBudget(
            exposureSec = exposureSec,
            arcsecPerMin = subArcsec,
            perSubArcsec = drift,
            scale = pixelScaleArcsecPerPx?.takeIf { it.isFinite() && it > 0 },
        )
    }

    private fun describeMotion(
        target: Target,
        rangeNights: List<LockRun>,
        session: ImagingSession,
        pixelScaleArcsecPerPx: Double?,
    ): String {
        val budget = computeMotion(target, rangeNights, session, pixelScaleArcsecPerPx) ?: return ""
        val sub = formatOneDecimal(budget.perSubArcsec)
        val line = "Motion during one ${budget.exposureSec} s sub: ${formatOneDecimal(budget.arcsecPerMin)}″/min " +
            "× ${budget.exposureSec} s = ${sub}″"
        val scale = budget.scale
            ?: return "$line (this rig states no optics, so the trail in pixels is not known)"
        val px = budget.driftPixels()!!
        // Below one pixel the count is not given, since rounding would report 0 or 1 px.
        val tail = if (px < 1.0) "it moves less than a pixel"
        else "it trails about ${px.roundToInt()} px"
        return "$line against ${formatTwoDecimals(scale)}″/px, so $tail"
    }

    /** One decimal, locale-independent. */
    private fun formatOneDecimal(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale.
     */
    private fun formatTwoDecimals(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
}
