package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibratedFolder
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.MasterPlan
import com.taldarix.nightfront.processing.RejectedFlatMover
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a flat-blink commit, the inbox calibration commit and the frame-row build off the caller's thread.
 * The blink state is re-read before it is replaced, so a blink showing another target is left as it is.
 */
private class BlinkReviewer(
    private val currentState: () -> FlatBlinkState?,
    private val setState: (FlatBlinkState?) -> Unit,
    private val setError: (String) -> Unit,
) {
    /**
     * Plans the rejection commit and records its outcome on the blink if it still shows the same target.
     * A declined plan reports its reason and keeps the commit request as the status; a committed plan
     * becomes a [CommitRejection].
     */
    suspend fun runCommitSuspend(
        request: CommitRequest,
        decisions: Map<Path, InboxMover.Verdict>,
        source: BlinkSource,
        // The state the user committed against; the plan reads from it rather than from the live blink.
        state: FlatBlinkState,
        planner: (List<FrameHeader>) -> MasterPlan,
    ) {
        // Carries the decisions made in this pass, so a declined or failed plan leaves them in
        // place for another commit attempt.
        val committing = CommitRequest(request.target, decisions)
        try {
            val outcome = withContext(Dispatchers.IO) {
                RejectedFlatMover.planMoves(
                    source.headers,
                    decisions,
                    state.frames,
                    state.inbox,
                    planner,
                    state.overrides,
                )
            }
            // Only the blink still showing this target takes the outcome.
            val current = currentState() ?: return
            // Compared as a BlinkTarget, the same form the blink stores its target in.
            if (current.target != BlinkTarget(request.target)) return
            val next = when (outcome) {
                is RejectedFlatMover.PlanOutcome.Declined -> {
                    setError(outcome.reason)
                    current.copy(status = committing)
                }
                is RejectedFlatMover.PlanOutcome.Committed -> current.copy(
                    status = CommitRejection(request.target, outcome, decisions),
                )
            }
            setState(next)
        } catch (error: CancellationException) {
            // Cancelled: clear the blink and let the cancellation propagate.
            setState(null)
            // This clause must stay above the Exception clause: this CancellationException is an
            // Exception and would otherwise be swallowed, so the coroutine would not stop.
            throw error
        } catch (error: Exception) {
            setError("Could not work out what committing this flat blink would move:" +
                (error.message ?: error::class.simpleName))
            // Re-read after the failure, because the blink may have changed or closed while the
            // plan ran on IO.
            val current = currentState()
            if (current != null && current.target == BlinkTarget(request.target)) {
                setState(current.copy(status = committing))
            }
        }
    }

    /**
     * Commits the inbox verdicts on the IO dispatcher.
     */
    suspend fun runCalibrationSuspend(
        model: TargetLookupModel,
        decisions: Map<Path, InboxMover.Verdict>,
    ): InboxMover.CommitOutcome = withContext(Dispatchers.IO) {
        InboxMover.commit(model.inbox, model.clock, decisions, model.staging, model.calibrated,
            model.sessionKey, model.keepOriginals)
    }

    /**
     * Builds one row per frame with its removal plan. The calibrated folder is looked up once, and only when
     * some frame's original light is still in the scan.
     */
    suspend fun runFrameRowsSuspend(
        frames: List<Path>,
        lookup: (Path) -> Map<String, List<Path>>?,
        root: Path,
        source: BlinkFrameSource,
        headers: Map<Path, FrameHeader>,
        namesOf: (Path) -> List<String>,
        sessionKey: String,
        calibrated: Path,
        keepOriginals: Boolean,
    ): List<BlinkFrameRow> = withContext(Dispatchers.IO) {
        val sourcePaths = frames.mapNotNull { source.frames[it]?.original?.path }
        val scanned = sourcePaths.filter { it in headers }
        // The lookup yields null when the calibrated folder could not be read.
        val index = if (scanned.isEmpty()) emptyMap<String, List<Path>>() else lookup(root)
        val joins = index?.let { CalibratedFolder.Joins.classify(scanned, it, namesOf) }
        frames.map { framePath ->
            val frame = source.frames[framePath]?.original
            // The label prefers the original light's file name, then the frame's own name, then
            // the whole path when it has no file name (a root).
            val staged = frame?.path?.fileName?.toString() ?: framePath.fileName?.toString() ?: framePath.toString()
            val header = frame?.let { headers[it.path] }
            val removalPlan = when {
                // Order matters: each branch relies on the ones above, so header, joins and frame
                // are non-null by the time planForLight is reached.
                frame == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "this frame was not part of the blink that was opened")
                header == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "the original light is no longer in the scan (moved, renamed or rejected); " +
                        "rescan and blink again")
                // The calibrated folder could not be read.
                joins == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "the calibrated folder is unreadable, so this frame's calibrated copy cannot be " +
                        "discarded — check the share, rescan, blink again")
                // Several calibrated files match this light; only this row refuses.
                frame.path in joins.ambiguous -> LightRemovalPlanner.RemovalPlan.Refused(
                    "several calibrated files carry this light's name (both engines ran, or another session)" +
                        " — remove one and rescan")
                else -> LightRemovalPlanner.LightRef.planForLight(
                    LightRemovalPlanner.LightRef(header.path, header.objectName), joins.single[frame.path],
                    sessionKey, calibrated, keepOriginals)
            }
            BlinkFrameRow(path = framePath, label = staged, acquired = frame?.dateObs,
                removalPlan = removalPlan)
        }
    }
}
