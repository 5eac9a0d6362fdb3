/*
 * Carries every input of a stack-all-targets run and hands them, unchanged, to runStackPipeline,
 * whose StackOutcome becomes the result of runSuspend. The Ref.ObjectRef holders and the mutable
 * id sets are passed as references, not copies, so anything the pipeline stores in frames,
 * settingsMap, recorder, outputRef or stableMarker, or adds to seenIds or stackedIds, stays
 * visible to other holders of those same objects after the call returns.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.PlateSolveHint
import com.taldarix.nightfront.processing.StackResultRecorder
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.ThinningPlanner
import com.taldarix.nightfront.remote.LocalJobExecutor
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assemble the Stack-all-targets background task.
 *
 * [runSuspend] defers to [runStackPipeline] on the background dispatcher,
 * so the whole pipeline body runs off the calling thread.
 */
internal class StackingRunTask(
    private val rig: ProjectView,
    private val folder: Path,
    private val peer: RemotePeer?,
    private val reviewer: BlinkReviewer,
    private val copyRequested: Boolean,
    private val outputPath: Path,
    private val session: RunSession,
    private val settings: StackingSettings,
    private val frameWeight: (FrameHeader) -> Int,
    private val pathIndex: Map<Path, Int>,
    private val calibration: CalibrationTool,
    private val stackUnits: Map<StackUnit, StackedMaster>,
    private val seenIds: HashSet<Long>,
    private val answer: ThinningPlanner.Answer,
    private val stableMarker: Ref.ObjectRef<String?>,
    private val frames: Ref.ObjectRef<List<FrameHeader>>,
    private val settingsMap: Ref.ObjectRef<Map<String, String>>,
    private val recorder: Ref.ObjectRef<StackResultRecorder?>,
    private val outputRef: Ref.ObjectRef<Path?>,
    private val localExecutor: LocalJobExecutor,
    private val stackingEnabled: Boolean,
    private val targets: List<PlateSolveHint.TargetCenter>,
    private val pixelScale: Double?,
    private val frameLimit: Int,
    private val stackedIds: LinkedHashSet<Long>,
    private val stackedMasters: List<StackedMaster>,
) {
    // Runs the stack pipeline on the background dispatcher and returns its outcome.
    suspend fun runSuspend(): BlinkReviewer.StackOutcome =
        withContext(Dispatchers.IO) {
            // Arguments are passed by position, so their order must follow runStackPipeline's
            // parameter list. Some neighbours share a type, such as folder and outputPath (both
            // Path) or copyRequested and stackingEnabled (both Boolean), so swapping them would
            // still compile but feed the wrong values. withContext suspends the caller until the
            // pipeline finishes, and any exception it throws propagates out of runSuspend.
            runStackPipeline(
                rig,
                folder,
                peer,
                reviewer,
                copyRequested,
                outputPath,
                session,
                settings,
                frameWeight,
                pathIndex,
                calibration,
                stackUnits,
                seenIds,
                answer,
                stableMarker,
                frames,
                settingsMap,
                recorder,
                outputRef,
                localExecutor,
                stackingEnabled,
                targets,
                pixelScale,
                frameLimit,
                stackedIds,
                stackedMasters,
            )
        }
}
