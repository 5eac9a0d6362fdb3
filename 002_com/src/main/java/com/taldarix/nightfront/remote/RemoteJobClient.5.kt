package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.MasterResult
import com.taldarix.nightfront.processing.StackExecution
import com.taldarix.nightfront.processing.StackGroupExecution
import java.nio.file.Path
import java.time.ZoneId

class RemoteJobClient(
    private val delay: suspend (Long) -> Unit,
    private val backoffMillis: (Int) -> Long,
    private val timeoutSec: Int,
    private val zone: ZoneId,
    private val lazyValue: Lazy<*>,
) : RemoteExecutor {

    /**
     * Maps a job's wire outcome onto the local [RunState]. Master paths are resolved through
     * [projects]; frame indices are looked up in [frames].
     */
    fun mapStackOutcome(
        wire: JobOutcomeWire?,
        reportedState: String,
        frames: List<Path>,
        projects: ProjectRoot,
    ): RunState {
        // A missing outcome becomes a failure that quotes the state the remote reported, with no
        // messages attached.
        if (wire == null) {
            return RunState.Failed(
                describeSelf() + " reported this job as \"" + reportedState + "\" with no result to read.",
                emptyList(),
            )
        }
        // Completed, FinishedUnparsed and Cancelled outcomes are all reported as failures, because
        // none of them carries stacking groups to record.
        return when (wire) {
            is JobOutcomeWire.Stack -> {
                val groups =
                    wire.detail.groups.map { execution ->
                        val masters =
                            execution.masters.map { result ->
                                val resolved = result.path?.let { projects.resolve(TreePath(it)) }
                                // The local path is used when it resolves, otherwise the raw wire
                                // path, otherwise an empty string; a master counts as saved only
                                // if it resolved, so an unresolved path never appears as a usable
                                // saved file.
                                MasterResult(
                                    result.kind,
                                    result.label,
                                    resolved ?: result.path ?: "",
                                    result.saved && resolved != null,
                                    result.inputs,
                                    // A saved master whose path cannot be placed locally is reported as an error.
                                    if (result.saved && resolved == null)
                                        describeSelf() + " named a master path this machine cannot place in its Projects tree"
                                    else result.error,
                                    result.warnings,
                                    result.stats,
                                    result.duration,
                                )
                            }
                        val stages = execution.stages.map { it.toLocal() }
                        // A frame index outside the submitted frame list, negative ones included,
                        // becomes a readable placeholder instead of throwing, so one bad index
                        // does not discard the whole result.
                        val verdicts =
                            execution.frames.map { verdict ->
                                val frame =
                                    frames.getOrNull(verdict.frameIndex)?.toString()
                                        ?: ("(frame #" + verdict.frameIndex + ", unknown to this client's job)")
                                // The measurement is converted with the same frame label as the
                                // verdict, placeholder included.
                                FrameVerdict(
                                    frame,
                                    verdict.verdict,
                                    verdict.reason,
                                    verdict.criterion,
                                    verdict.summary,
                                    verdict.note,
                                    verdict.breaches.map { it.toLocal() },
                                    verdict.measurement?.toLocal(frame),
                                    verdict.score,
                                )
                            }
                        StackGroupExecution(execution.name, masters, stages, verdicts, null)
                    }
                // The completeness flag is passed through unchanged from the wire detail.
                RunState.Ran(StackExecution(groups, wire.detail.complete))
            }
            is JobOutcomeWire.NotStarted -> RunState.NotStarted(wire.reason)
            is JobOutcomeWire.Failed -> RunState.Failed(wire.reason, wire.messages)
            is JobOutcomeWire.Completed,
            is JobOutcomeWire.FinishedUnparsed,
            is JobOutcomeWire.Cancelled ->
                RunState.Failed(
                    describeSelf() + " answered a stacking job with a calibration result \u2014 nothing was recorded.",
                    emptyList(),
                )
        }
    }

    private fun waitingState(reason: String): JobRunResult =
        JobRunResult(RunState.NotStarted(reason), null)

    override fun runMasters(
        request: MastersRequest,
        targets: ConfigTargetList,
        cancelled: () -> Boolean,
    ): MastersResult = MastersResult(submitJob(request, targets, cancelled).result)
}
