package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationLevel
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameNameFormatter
import com.taldarix.nightfront.processing.PlateSolveHint
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.StackGroupPlan
import com.taldarix.nightfront.processing.StackPlanOptions
import com.taldarix.nightfront.processing.StackResultRecorder
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.ThinningPlanner
import com.taldarix.nightfront.processing.create
import com.taldarix.nightfront.processing.summarize
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.RemoteJobClient
import com.taldarix.nightfront.remote.RemotePeerRegistry
import com.taldarix.nightfront.remote.RunExecutor
import com.taldarix.nightfront.remote.RunState
import java.nio.file.Path
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * The stack job of project [rig]: plans its lights into groups (one per target and binning, a
 * filter block per filter), leaves out the units whose recorded master ([stackUnits]) would be
 * rebuilt from fewer frames unless [answer] allows them, and runs the groups with [calibration] on
 * [localExecutor], or on the processing server [peer] when one is set. The masters go to
 * [outputPath]; result.json in the run folder is rewritten through [recorder] after every group.
 * [seenIds] are the capture times rejected since the last stack; the capture times of the lights
 * used go into [stackedIds]. [frameWeight] and [pathIndex] give each light's integer resample
 * factor. [frames], [settingsMap], [recorder], [outputRef] and [stableMarker] (the run's start)
 * are filled for the completion. [copyRequested], [stackingEnabled], [frameLimit] and
 * [stackedMasters] are not read here.
 */
internal suspend fun runStackPipeline(
    rig: ProjectView,
    folder: Path,
    peer: RemotePeer?,
    reviewer: BlinkReviewer,
    copyRequested: Boolean,
    outputPath: Path,
    session: RunSession,
    settings: StackingSettings,
    frameWeight: (FrameHeader) -> Int,
    pathIndex: Map<Path, Int>,
    calibration: CalibrationTool,
    stackUnits: Map<StackUnit, StackedMaster>,
    seenIds: HashSet<Long>,
    answer: ThinningPlanner.Answer,
    stableMarker: Ref.ObjectRef<String?>,
    frames: Ref.ObjectRef<List<FrameHeader>>,
    settingsMap: Ref.ObjectRef<Map<String, String>>,
    recorder: Ref.ObjectRef<StackResultRecorder?>,
    outputRef: Ref.ObjectRef<Path?>,
    localExecutor: LocalJobExecutor,
    stackingEnabled: Boolean,
    targets: List<PlateSolveHint.TargetCenter>,
    pixelScale: Double?,
    frameLimit: Int,
    stackedIds: LinkedHashSet<Long>,
    stackedMasters: List<StackedMaster>,
): BlinkReviewer.StackOutcome {
    val options = StackPlanOptions.forEngine(calibration)
    val thinnings = ThinningPlanner.planThinnings(FrameNameFormatter.planStacks(rig.lights, options).stacks, stackUnits, seenIds)
    val refused = when (val decision = ThinningPlanner.decide(thinnings, answer)) {
        is ThinningPlanner.ThinningDecision.Ask -> return BlinkReviewer.StackOutcome.Refused(decision.thinnings.joinToString(" ") { it.describe() })
        is ThinningPlanner.ThinningDecision.Proceed -> decision.refused
    }
    for (thinning in refused) session.onWarning(ThinningPlanner.refusalMessage(thinning, false))
    val lights = ThinningPlanner.excludeUnits(rig.lights, refused.mapTo(HashSet()) { it.unit })
    val plan = FrameNameFormatter.planStacks(lights, options)
    plan.notes.forEach(session::onWarning)
    if (plan.stacks.isEmpty()) return BlinkReviewer.StackOutcome.Refused("${rig.folder.name} has no lights to stack.")
    val groups = plan.stacks.mapIndexed { i, planned ->
        StackGroupPlan(
            planned = planned,
            label = planned.group.firstLabel() ?: "group ${i + 1}",
            masterFolder = outputPath,
            pixelSource = CalibrationLevel.UNCALIBRATED_ORIGINAL,
            wantedFormByBlock = emptyMap(),
            originalsCfaByBlock = emptyMap(),
            solveHint = PlateSolveHint.fromTargets(planned.group.key.target, planned.group.allFrames.firstOrNull()?.binX, targets, pixelScale),
        )
    }
    val runDir = ProcessingRunDirs.resolveRunDir(create(rig.rig.folder, rig.rig.index), ProcessingSettingsStore.getWorkingFolderPath())
    val startedAt = Instant.now().toString()
    val request = StackRunRequest(calibration, settings, groups, runDir, null)
    val summary = summarize(settings, calibration == CalibrationTool.PIXINSIGHT)
    frames.element = lights
    settingsMap.element = linkedMapOf(
        "Registration" to summary.registration, "Frame selection" to summary.frameSelection,
        "Background extraction" to summary.backgroundExtraction, "Integration" to summary.integration,
        "Drizzle" to summary.drizzle, "Output" to summary.output,
    )
    stableMarker.element = startedAt
    outputRef.element = runDir
    val results = StackResultRecorder(runDir.resolve("result.json"), startedAt).also { recorder.element = it }
    lights.mapNotNullTo(stackedIds) { it.dateObs?.toEpochMilli() }
    val resamples = StackedMasterRecord.resampleByUnit(lights, lights.associate { it.path to StackedMasterRecord.unitFromFrame(it) }, frameWeight, pathIndex)
    val executor: RunExecutor = peer?.let {
        RemoteJobClient(it.host, it.port, it.token, ProcessingSettingsStore.getDataFolderPath(), RemotePeerRegistry.clientFor(it.id))
    } ?: localExecutor
    val state = ProcessingGate.runSuspending("stacking ${rig.folder.name}") {
        executor.executeStack(request, session, { session.job.isCancelled }) { group ->
            group.stages.forEach(results::addStageResult)
            results.addMasterResults(group.masters)
            results.addFrameVerdicts(group.verdicts)
            session.addVerdicts(group.verdicts)
        }
    }
    val reason = when (state) {
        is RunState.Ran -> if (state.execution.cancelled) "cancelled" else null
        is RunState.NotStarted -> state.reason
        is RunState.Failed -> state.reason
    }
    results.setStatus(Instant.now().toString())
    results.errorMessage?.let { session.onWarning("result.json could not be written: $it") }
    return BlinkReviewer.StackOutcome.Ran(
        BlinkReviewer.StackSession(rig, outputPath, request, resamples), reason,
    )
}
