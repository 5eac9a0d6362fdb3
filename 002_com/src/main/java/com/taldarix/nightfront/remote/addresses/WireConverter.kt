package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackExecution
import com.taldarix.nightfront.processing.StagingMover.MoveReport
import com.taldarix.nightfront.remote.JobOutcomeWire
import com.taldarix.nightfront.remote.ProjectRoot
import com.taldarix.nightfront.remote.TreePath
import com.taldarix.nightfront.remote.WireCriterionBreach
import com.taldarix.nightfront.remote.WireFrameMeasurement
import com.taldarix.nightfront.remote.WireFrameResult
import com.taldarix.nightfront.remote.WireFrameVerdict
import com.taldarix.nightfront.remote.WireMasterResult
import com.taldarix.nightfront.remote.WireRunResult
import com.taldarix.nightfront.remote.WireStackExecution
import com.taldarix.nightfront.remote.WireStackGroupExecution
import com.taldarix.nightfront.remote.WireStageResult
import java.nio.file.Path

/**
 * Converts the server's engine results to the wire model. The rules at that border:
 *
 * - **Outputs are reported as tree-relative paths.** A frame is "tree-relative" when its output
 *   lies under the root the job was provisioned with ([ProjectRoot.relativize]); the wire form
 *   then names it by that relative path. An output *outside* the tree has no wire address at all:
 *   the frame **fails open** — it is reported with `ok = false` and an honest `error` explaining
 *   where it actually went — so one escaped path cannot cost a whole run its report.
 * - **Inputs are reported as integer indices** (`landing`). An input the engine reports that no
 *   landing row matches **never** fails the run: the converter reports it through the `onUnknown`
 *   sink and leaves that single frame out of the wire list.
 * - **The outcome shape is preserved exactly** — a partial run travels *with* its cancel/failure.
 *
 * Stateless.
 */
object WireConverter {

    /** The wire name of an outcome. */
    fun RunOutcome.outcomeLabel(): String = when (this) {
        is RunOutcome.Completed, is RunOutcome.FinishedUnparsed -> "completed"
        is RunOutcome.Cancelled -> "cancelled"
        is RunOutcome.Failed, is RunOutcome.NotStarted -> "failed"
    }

    /** The wire name of a finished stack: only a deliberate stop is distinguished. */
    internal fun StackExecution.stackOutcomeLabel(): String =
        if (cancelled) "cancelled" else "completed"

    /**
     * Converts this outcome — still in server paths — to the wire form **for a whole-output-tree
     * job**. Outputs are matched against the [moveReport] — the actual artifact of this run, not
     * what any later scan finds.
     */
    fun RunOutcome.toWireOutcomeInTree(
        moveReport: MoveReport?,
        landing: Map<Path, Int>,
        root: ProjectRoot,
        onUnknown: (rawInput: String) -> Unit,
    ): JobOutcomeWire = when (val o = this) {
        is RunOutcome.Completed -> JobOutcomeWire.Completed(
            o.result.toWireRunInTree(moveReport, landing, root, onUnknown), o.exitCode)
        is RunOutcome.FinishedUnparsed -> JobOutcomeWire.FinishedUnparsed(o.exitCode)
        is RunOutcome.Failed -> JobOutcomeWire.Failed(
            reason = o.reason,
            exitCode = o.exitCode,
            logTail = o.logTail,
            partial = o.partial?.toWireRunInTree(moveReport, landing, root, onUnknown))
        is RunOutcome.Cancelled -> JobOutcomeWire.Cancelled(
            partial = o.partial?.toWireRunInTree(moveReport, landing, root, onUnknown))
        is RunOutcome.NotStarted -> JobOutcomeWire.NotStarted(o.reason)
    }

    /**
     * Converts this outcome for a job whose output is a **flat export directory**: there a report
     * fact means *calibrated* only when the output lives under the root the job was provisioned
     * with; otherwise the frame fails open into an honest `error`.
     */
    fun RunOutcome.toWireOutcome(
        landing: Map<Path, Int>,
        root: ProjectRoot,
        onUnknown: (rawInput: String) -> Unit,
    ): JobOutcomeWire = when (val o = this) {
        is RunOutcome.Completed ->
            JobOutcomeWire.Completed(o.result.toWireRunFlat(landing, root, onUnknown), o.exitCode)
        is RunOutcome.FinishedUnparsed -> JobOutcomeWire.FinishedUnparsed(o.exitCode)
        is RunOutcome.Failed -> JobOutcomeWire.Failed(
            reason = o.reason,
            exitCode = o.exitCode,
            logTail = o.logTail,
            partial = o.partial?.toWireRunFlat(landing, root, onUnknown))
        is RunOutcome.Cancelled -> JobOutcomeWire.Cancelled(
            partial = o.partial?.toWireRunFlat(landing, root, onUnknown))
        is RunOutcome.NotStarted -> JobOutcomeWire.NotStarted(o.reason)
    }

    /**
     * The **in-tree** [RunResult] conversion: an output counts as moved into the tree only when it
     * is in the [moveReport] (keyed by its normalized path so the string round-trip cannot drift the
     * key); everything else **fails open** — `ok = false` and no `outputPath`, with an honest
     * `error` saying why it never landed. So the wire never lets an `outputPath` claim *calibrated*
     * about a file that is not there.
     */
    private fun RunResult.toWireRunInTree(
        moveReport: MoveReport?,
        landing: Map<Path, Int>,
        root: ProjectRoot,
        onUnknown: (rawInput: String) -> Unit,
    ): WireRunResult {
        // Keys are normalized so they compare equal to outputs parsed by asAbsolutePathOrNull. A
        // null moveReport gives empty maps, so no frame can count as moved. If a staged path
        // repeats, the last row wins.
        val movedByStaged: Map<Path, Path> =
            moveReport?.moved.orEmpty().associate { it.staged.normalizePath() to it.landed }
        val failureReasonByStaged: Map<Path, String> =
            moveReport?.failures.orEmpty().associate { it.staged.normalizePath() to it.reason }

        // mapNotNull makes the wire list shorter than the engine's whenever inputs go unmatched,
        // so list positions do not line up with engine frames. Consumers must use each frame's
        // index.
        val frames = frames.mapNotNull { f ->
            val index = f.input.asAbsolutePathOrNull()?.let { landing[it] }
            // An unparsable input and a parsable one with no landing row are handled alike: the
            // raw string goes to the sink and the frame is dropped.
            if (index == null) {
                onUnknown(f.input)
                return@mapNotNull null
            }
            val output = f.output.asAbsolutePathOrNull()
            val landed = output?.let { movedByStaged[it] }
            // The landed path is what gets relativized, not the staged output. A frame moved to a
            // place outside the root also ends up with a null treeRel.
            val treeRel = landed?.let { root.relativize(it) }?.let { TreePath(it) }
            // ok needs both the engine's success and a landed path inside the tree. A calibrated
            // frame that never moved is reported as not ok.
            val calibratedIntoTree = f.ok && treeRel != null
            // Branch order matters. An engine failure keeps the engine's own error, whatever the
            // move state. Only engine successes get the move-related messages.
            val error = when {
                !f.ok -> f.error
                treeRel != null -> null
                // The engine wrote it, the tree does not hold it. Never a calibrated claim
                // pointing at a path that is not there.
                moveReport == null ->
                    "calibrated on the server, but the run did not complete, so it was never moved into the tree"
                else -> {
                    // A reason is appended only when a failure row names this exact staged path.
                    // For example, a failure reason "x" gives "calibrated on the server, but not
                    // moved into the tree (x)". Without a row the suffix is empty.
                    val why = output?.let { failureReasonByStaged[it] }?.let { " ($it)" }.orEmpty()
                    "calibrated on the server, but not moved into the tree$why"
                }
            }
            WireFrameResult(index, treeRel, calibratedIntoTree, error)
        }
        return WireRunResult(startedAt, finishedAt, frames)
    }

    /**
     * The flat-export [RunResult] conversion: `ok == true` needs BOTH the engine's success AND an
     * output under the root; otherwise the frame fails open. A frame whose output is outside the
     * root does not send its absolute path on the wire — its [WireFrameResult.outputPath] is null —
     * so the honest `error` and the path never travel together.
     */
    private fun RunResult.toWireRunFlat(
        landing: Map<Path, Int>,
        root: ProjectRoot,
        onUnknown: (rawInput: String) -> Unit,
    ): WireRunResult {
        // This conversion has no move step. The landing row is looked up by the frame's output
        // path, not its input as in the in-tree conversion.
        val frames = frames.mapNotNull { f ->
            val output = f.output.asAbsolutePathOrNull()
            val index = output?.let { landing[it] }
            // The sink receives the raw output string here, not the input.
            if (index == null) {
                // A frame with no landing row leaves the wire list rather than failing the run,
                // and is reported through the sink.
                onUnknown(f.output)
                return@mapNotNull null
            }
            // The output is relativized directly. A null result means it lies outside the root.
            val treeRel = root.relativize(output)?.let { TreePath(it) }
            val calibratedIntoTree = f.ok && treeRel != null
            val error = when {
                !f.ok -> f.error
                treeRel != null -> null
                else -> "built on the server outside its Projects tree (${f.output})"
            }
            WireFrameResult(index, treeRel, calibratedIntoTree, error)
        }
        return WireRunResult(startedAt, finishedAt, frames)
    }

    /**
     * Converts this stack execution to the wire form for a stack job. A master whose output falls
     * outside this server's Projects tree **fails open** into its honest `error` (like the
     * per-frame rule) — one escaped master does not cost the whole stacked run, verdicts and all.
     */
    fun StackExecution.toWireStack(
        landing: Map<Path, Int>,
        root: ProjectRoot,
        onUnknown: (rawInput: String) -> Unit,
    ): JobOutcomeWire.Stack {
        // Groups keep their engine order, one wire group per engine group.
        val groupResults = groups.map { gr ->
            val masters = gr.masters.map { m ->
                val rel = m.output.asAbsolutePathOrNull()
                    ?.let { root.relativize(it) }
                    ?.let { TreePath(it) }
                // Unlike a frame, a master outside the tree is still sent. It is reported to the
                // sink and also kept in the list with ok false.
                if (rel == null) {
                    onUnknown(
                        "${m.group} · ${m.filter}: its master path ${m.output} is outside this " +
                            "server's Projects tree")
                }
                // The error is replaced only when the engine said ok but the path escaped the
                // tree. An engine failure keeps its own error even when rel is also null.
                WireMasterResult(
                    group = m.group,
                    filter = m.filter,
                    output = rel,
                    ok = m.ok && rel != null,
                    declaredFrameCount = m.declaredFrameCount,
                    error = if (m.ok && rel == null) {
                        "written on the server outside its Projects tree (${m.output})"
                    } else m.error,
                    declaredFromIndex = m.declaredFromIndex,
                    stackedFrameCount = m.stackedFrameCount,
                    livetimeSec = m.livetimeSec,
                )
            }
            val frames = gr.verdicts.mapNotNull { v ->
                // Non-finite measured values are blanked before conversion.
                val ledger = v.withFiniteValues()
                // The lookup uses the light from the sanitized ledger, not the raw verdict.
                val index = ledger.light.asAbsolutePathOrNull()?.let { landing[it] }
                if (index == null) {
                    // A light this job never captured leaves the wire list rather than failing
                    // the run, and is reported through the sink.
                    onUnknown(
                        "the ledger names ${ledger.light}, which is not one of this job's frames — " +
                            "left out of the record.")
                    // Only this verdict is dropped. The group's masters and stages are still sent.
                    return@mapNotNull null
                }
                WireFrameVerdict(
                    frameIndex = index,
                    group = ledger.group,
                    filter = ledger.filter,
                    outcome = ledger.outcome,
                    leftAt = ledger.leftAt,
                    reason = ledger.reason,
                    breaches = ledger.breaches.map { WireCriterionBreach.fromBreach(it) },
                    measurement = ledger.measurement?.let { WireFrameMeasurement.fromFrameMeasurement(it) },
                    exposureSec = ledger.exposureSec)
            }
            WireStackGroupExecution(gr.label, masters, gr.stages.map(WireStageResult::fromStageResult), frames)
        }
        // The cancelled flag passes through unchanged. A stopped stack still carries every group
        // converted so far.
        return JobOutcomeWire.Stack(WireStackExecution(groups = groupResults, cancelled = cancelled))
    }

    /** Parses a path string as an absolute, normalized [Path], or null when it is not one. */
    private fun String.asAbsolutePathOrNull(): Path? =
        runCatching { Path.of(this).normalizePath() }.getOrNull()

    /** A path in one canonical form: absolute, normalized. */
    private fun Path.normalizePath(): Path = toAbsolutePath().normalize()
}
