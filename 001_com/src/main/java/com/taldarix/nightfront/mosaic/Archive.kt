/*
 * Builds one stacking run for a session's calibrated lights, then either hands the finished spec
 * to a remote target or runs it locally through the StackRunner. The calibrated folder is scanned,
 * object names are resolved, groups are planned and checked against existing masters, and the call
 * can stop early with a message asking for a name or master decision. Several Ref holders and
 * mutable collections passed in are written here, so the caller can read the frames, labels,
 * pending result, run root, stacked frame times and committed masters afterwards. A local run
 * records committed masters per group and returns a summary message.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.mosaic.NinaLogCoordinator.StartResult
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameSource
import com.taldarix.nightfront.processing.FrameType
import com.taldarix.nightfront.processing.GroupLabel
import com.taldarix.nightfront.processing.MasterDecisionNeeded
import com.taldarix.nightfront.processing.MasterReuse
import com.taldarix.nightfront.processing.NameDecisionNeeded
import com.taldarix.nightfront.processing.NameResolution
import com.taldarix.nightfront.processing.ObjectFrames
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectDirs
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.ReportTable
import com.taldarix.nightfront.processing.ScanOptions
import com.taldarix.nightfront.processing.SessionDirs
import com.taldarix.nightfront.processing.StackEngine
import com.taldarix.nightfront.processing.StackPlanner
import com.taldarix.nightfront.processing.StackResult
import com.taldarix.nightfront.processing.StackSpec
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.remote.StackIngestPlan
import com.taldarix.nightfront.remote.StackRunOutcome
import com.taldarix.nightfront.remote.StackRunner

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

import kotlin.jvm.internal.Ref

/**
 * Returns StartResult.Ingest only when a remote target is given and planning gets that far; every
 * early stop and every finished local run returns StartResult.Message.
 */
internal fun NinaLogCoordinator.startStacking(
    request: StackRequest,
    sessionRoot: Path,
    target: StackTarget?,
    nameRulingConfirmed: Boolean,
    mastersDir: Path,
    step: StepRun,
    settings: StackingSettings,
    existingMasters: Map<StackUnit, StackedMaster>,
    reservedBlocks: HashSet<Long>,
    planner: MasterReuse.Planner,
    fileAction: Ref.ObjectRef<String?>,
    engine: StackEngine,
    frames: Ref.ObjectRef<List<FrameHeader>?>,
    groupLabels: Ref.ObjectRef<Map<String, String>?>,
    pendingResult: Ref.ObjectRef<StackResult?>,
    pendingRunRoot: Ref.ObjectRef<Path?>,
    stacker: StackRunner,
    reuseStoredSources: Boolean,
    stackedFrameTimes: LinkedHashSet<Long>,
    committedMasters: MutableList<StackedMaster>,
): StartResult {
    // The run folder is derived from the project folders of the selected folder and profile,
    // together with the session root.
    val runRoot =
        ProcessingRunDirs.stackingRun(
            ProjectDirs.of(
                request.identity.selectedFolder,
                request.identity.profile,
            ),
            sessionRoot,
        )
    // linkParent is called only when the run folder has a parent path.
    runRoot.parent?.let { parent -> linkParent(parent, runRoot, step) }
    // Only a run without a remote target prepares the run folder here.
    if (target == null) {
        ProcessingRunDirs.clearForRun(
            runRoot,
            request.session.project,
            request.session.date,
        )
        // This runs after clearForRun, so the run folder exists whatever the clear left behind;
        // createDirectories does nothing if the folder is already there.
        Files.createDirectories(runRoot)
    }

    // Scan the calibrated tree and keep the calibrated lights found there.
    val calibratedDir =
        SessionDirs.calibrated(
            request.session,
            request.identity.profile.calibratedFolder,
        )
    val table =
        ReportTable(
            ScanOptions.defaults(),
            FrameSource.of(
                request.identity.selectedFolder,
                request.identity.profile,
            ),
            request.identity.profile.framesSelections.toSet(),
            request.identity.profile.qualityCriteria,
            true,
        ).scan(listOf(calibratedDir), calibratedDir)
    // Only LIGHT frames without an error flag are kept. For example, 40 lights of which 2 are in
    // error, plus 10 darks, leave 38 frames.
    val calibratedFrames =
        table.frames.filter {
            it.type == FrameType.LIGHT && !it.isError
        }
    if (calibratedFrames.isEmpty()) {
        return StartResult.Message(
            "Nothing to stack for ${request.session.project}: no calibrated " +
                "lights found under $calibratedDir. If the frames are " +
                "there, they were skipped — check the run log.",
        )
    }
    // When no names are recorded for this session's location, an empty ProjectObjectNames is used
    // instead.
    val objectNames =
        sessionFor(request)
            .targets[request.session.location] ?: ProjectObjectNames()

    // Other object names among the frames need a ruling unless one was
    // already confirmed; with it, each name stacks as its own group.
    val names =
        NameResolution.resolve(
            calibratedFrames,
            objectNames,
            filtersFor(request),
        )
    if (names.needsDecision) {
        // Without a confirmed ruling, the resolution goes to the name-decision callback, the step
        // is marked as awaiting, and nothing is planned or created beyond the run folder.
        if (!nameRulingConfirmed) {
            onNameDecision(
                NameDecisionNeeded(
                    project = request.session.project,
                    sessionPath = request.session.path.normalize(),
                    workingDir = request.identity.selectedFolder.path,
                    mastersDir = mastersDir,
                    resolution = names,
                ),
            )
            step.setAwaitingDecision(true)
            return StartResult.Message(
                "Stacking ${request.session.project} needs a decision: " +
                    "${names.others.size} other object name(s) among these frames.",
            )
        }
        // With a confirmed ruling, the other names are only logged and the run carries on.
        step.log(
            "${names.others.size} other object name(s) among these " +
                "frames: stacking each as its own group — no ruling " +
                "recorded (Stack all).",
        )
    }
    val objectGroups =
        ObjectFrames.byObject(calibratedFrames, objectNames)
    // Earlier stacked-master records supply the recorded blocks, the preserved frames and the
    // carried sources. The last two later feed the stack units, the ingest plan and the commit.
    val recorded =
        StackedMasterRecord.recordedFrameBlocks(
            request.records,
            objectNames,
        )
    val preservedFrames =
        StackedMasterRecord.frameBlocks(
            request.records,
            recorded,
            settings.frameMatching,
        )
    val carriedSources =
        StackedMasterRecord.carriedSources(request.records, recorded)
    // This is a var because it is planned again after kept masters are pruned.
    var plan = StackPlanner.plan(objectGroups)
    if (plan.groups.isEmpty()) {
        return StartResult.Message(
            "Nothing to stack for ${request.session.project}: " +
                "the calibrated frames formed no stackable group.",
        )
    }

    // Masters already stacked that this run would replace.
    val collisions =
        MasterReuse.Planner.collisions(
            plan.groups,
            existingMasters,
            reservedBlocks,
        )
    // A Replace outcome stops the run for a decision. A Keep outcome continues with its kept
    // masters.
    val keep =
        when (val outcome = MasterReuse.Planner.outcome(collisions, planner)) {
            is MasterReuse.ReuseOutcome.Replace -> {
                onMasterDecision(
                    MasterDecisionNeeded(
                        project = request.session.project,
                        sessionPath = request.session.path.normalize(),
                        workingDir = request.identity.selectedFolder.path,
                        mastersDir = mastersDir,
                        masters = outcome.collisions,
                        fileAction = fileAction.element,
                    ),
                )
                // The pending file action is passed to this one decision and then cleared, so it
                // is not carried into a later Ingest result.
                fileAction.element = null
                step.setAwaitingDecision(true)
                val message =
                    "Stacking ${request.session.project} needs a " +
                        "decision: ${outcome.collisions.size} master(s) " +
                        "would be replaced by a stack of fewer frames."
                step.log(message)
                return StartResult.Message(message)
            }
            is MasterReuse.ReuseOutcome.Keep -> outcome
        }
    // With Keep, each collision is only logged, using a note that depends on whether the name
    // ruling was confirmed.
    if (keep.collisions.isNotEmpty()) {
        for (collision in keep.collisions) {
            step.log(
                MasterReuse.Planner.collisionNote(
                    collision,
                    nameRulingConfirmed,
                ),
            )
        }
        // Masters that are kept drop out of the plan before it is made again.
        plan = StackPlanner.plan(MasterReuse.Planner.prune(objectGroups, keep.kept))
        if (plan.groups.isEmpty()) {
            return StartResult.Message(
                "Nothing stacked for ${request.session.project}: " +
                    "every master this stack would have replaced was stacked " +
                    "from more frames than are calibrated now, and was left as it is.",
            )
        }
    }
    // The masters folder is created only after every decision exit has been passed.
    Files.createDirectories(mastersDir)

    // A group without an object name is logged as "group".
    for (group in plan.groups.filter { it.skipReason != null }) {
        step.log("${group.library.objectName ?: "group"}: ${group.skipReason}")
    }
    for (note in plan.notes) {
        step.log(note)
    }
    for (group in plan.groups) {
        for (warning in group.warnings) {
            step.log("${group.library.objectName ?: "group"}: $warning")
        }
    }
    // With three planned groups, one of them carrying a skip reason, two groups are stackable.
    val stackable = plan.groups.filter { it.skipReason == null }
    if (stackable.isEmpty()) {
        return StartResult.Message(
            "Nothing to stack for ${request.session.project}: " +
                (plan.groups.firstNotNullOfOrNull { it.skipReason } ?: "no stackable group."),
        )
    }
    // One stack unit is built per stackable group, in the same order as the groups.
    val resolvedUnits =
        stackable.map { group ->
            stackUnitFor(
                group,
                mastersDir,
                reuseStoredSources,
                settings,
                preservedFrames,
                carriedSources,
            )
        }
    // Only a local run gets a master index. The remote spec carries null.
    val spec =
        StackSpec(
            engine = engine,
            settings = settings,
            units = resolvedUnits,
            outputRoot = runRoot,
            masterIndex =
                if (target == null) masterIndexFor(request) else null,
        )

    // A remote target receives the finished spec and its ingest plan.
    if (target != null) {
        // onStaged is an optional callback. It runs before the ingest plan is built.
        onStaged?.invoke()
        val ingestPlan =
            StackIngestPlan.thisSession(
                request.identity.selectedFolder,
                request.identity.profile.siblingName,
                request.session.date,
                request.session.path,
                request.session.project,
                spec,
                mastersDir,
                engine.label,
                settings,
                existingMasters.keys,
                "NightFront ${AppVersion.version()}",
                preservedFrames,
            )
        // The remote result carries the labels keyed by groupKey and the still-pending file
        // action; nothing has been stacked at this point.
        return StartResult.Ingest(
            spec,
            ingestPlan,
            calibratedFrames,
            stackable.associate { group ->
                val key = groupKey(group)
                key to GroupLabel.of(group.library, key)
            },
            fileAction.element,
        )
    }

    step.log(
        "Stacking ${stackable.size} group(s), " +
            "${stackable.sumOf { group -> group.library.frames.size }} calibrated frame(s), " +
            "on ${engine.label}. Staging them to the working drive first…",
    )
    val resultPath = runRoot.resolve("stack-result.json")
    val result =
        StackResult(
            resultPath,
            Instant.now().toString(),
        )

    // These holders are filled before the stacker starts, so the caller sees the frames, labels,
    // pending result and run root for this run.
    frames.element = calibratedFrames
    groupLabels.element =
        stackable.associate { group ->
            val key = groupKey(group)
            key to GroupLabel.of(group.library, key)
        }
    pendingResult.element = result
    pendingRunRoot.element = runRoot

    // The stacker gets a progress relay bound to the result, a stop check, and a callback that
    // records each finished group into the result.
    val finished =
        stacker.run(
            spec,
            StackProgressRelay(step, result),
            { stopRequested() },
            { group -> recordGroup(group, result, step) },
        )!! as StackRunOutcome.Finished
    // The report's groups yield one list of masters per group, and these are paired below with the
    // stackable groups.
    val mastersPerGroup = finished.report.groups.map { group -> group.masters }
    result.finished(Instant.now().toString())
    // The masters' finish time is taken separately from the result's own finish time and is
    // stamped on every commit of this run.
    val mastersFinishedAt = Instant.now().toString()
    val runFrames = result.record.frames

    // Masters pair with their groups by position; only groups with a
    // committed master enter the stacked-master record.
    for ((group, masters) in stackable.zip(mastersPerGroup)) {
        // A group enters the record when at least one of its masters was committed; groups whose
        // masters all failed are skipped.
        if (masters.any { master -> master.committed }) {
            // Frame times are stored as epoch milliseconds. Frames with no observedAt are left
            // out.
            stackedFrameTimes.addAll(
                group.library.frames.mapNotNull { frame -> frame.observedAt?.toEpochMilli() },
            )
            val commit =
                StackedMasterRecord.commit(
                    group,
                    masters,
                    runFrames,
                    preservedFrames,
                    settings.frameMatching,
                    request.session.path,
                    mastersFinishedAt,
                )
            committedMasters.addAll(commit.masters)
            // Masters that could not be matched to a filter block are committed as files, but only
            // logged here instead of being recorded.
            for (unmatched in commit.unmatched) {
                step.log(
                    "${groupKey(group)}: the ${unmatched.kind} master (${unmatched.fileName}) " +
                        "could not be matched to its filter block, so it is not in " +
                        "the project's stacked-master record.",
                )
            }
            // A failure is reported only for units that already had a master before this run,
            // because that earlier master stays in place.
            for (failed in commit.failed.filter { existingMasters.containsKey(it.unit) }) {
                step.log(
                    "${groupKey(group)}: ${failed.reason ?: "${failed.name}: its master failed"}" +
                        " — not stacked this run; its previous master is kept.",
                )
            }
        }
    }
    // A write error on the run record is logged as a warning, and the masters are still counted.
    result.writeError?.let { error ->
        step.log(
            "⚠ The run record could not be written ($error) — the masters " +
                "are fine, but stack-result.json is incomplete for this run.",
        )
    }
    step.finishGroups(finished.report.reason)
    val all = mastersPerGroup.flatten()
    // The committed count is measured against all masters. For example, groups with 2, 1 and 2
    // masters of which 4 were committed give summarize(4, 5).
    step.summarize(all.count { master -> master.committed }, all.size)
    // The final message comes from archiveFinish, using the per-group masters, the masters folder
    // and the report's reason.
    return StartResult.Message(archiveFinish(mastersPerGroup, mastersDir, finished.report.reason))
}
