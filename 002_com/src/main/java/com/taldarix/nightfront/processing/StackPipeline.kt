/*
 * Stacks each group of a resolved request with Siril or PixInsight and hands each finished group
 * to a listener. run walks the groups in order, gives each its own group folder under the run
 * directory, and picks the engine path; both paths return a StackGroupExecution holding masters,
 * stage results, per-frame verdicts and, when asked, the kept intermediates. The Siril path leaves
 * planning to StackPlanner and the whole group to one runner call. The PixInsight path writes and
 * runs a register script and then an integrate script for each filter block through runScript,
 * turns each run into a StageResult with stage, and may end with a plate solve. A cancelled stage
 * ends the run once the current group has been reported.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Runs a resolved stacking request group by group with the request's engine: Siril through the
 * planned [GroupPipeline] stages, PixInsight by registering and integrating each filter block.
 * Every finished group goes to the listener as one [StackGroupExecution].
 */
class StackPipeline(
    private val pixInsightPath: Path?,
    private val sirilPath: Path?,
    private val appVersion: String,
    private val processRunner: ProcessingEngine,
    /** The observer site, when one is known: the plate solve tries the VizieR servers nearest it first. */
    private val stageProgressNow: SiteLatLon? = null,
    /** The VizieR server that answered the last plate solve; tried first, and kept for the next run. */
    private val runStamp: ValueHolder = ValueHolder.nullHolder,
) {
    /** Receives the run's log lines, warnings, finished stages and finished groups. */
    interface StageListener {
        fun onLog(message: String)
        fun onWarning(message: String)
        /**
         * onStageDone fires once per stage, in the order stages are added, before onFrame fires
         * once for the whole group.
         */
        fun onStageDone(stage: String, result: StageResult)
        fun onFrame(execution: StackGroupExecution)
    }

    /**
     * Result files may carry fields the result classes do not declare; a file that still fails to
     * decode becomes null through runCatching at each call site, not an exception.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Stacks every group of [request] in order; a cancel stops before the next group. */
    fun run(request: StackRunRequest, listener: StageListener, cancelled: () -> Boolean): StackExecution {
        // One timestamp for the whole run, so every script generated for every group carries the
        // same generatedAt value.
        val stamp = ProcessingRunDirs.timestampFormat.format(Instant.now())
        val done = mutableListOf<StackGroupExecution>()
        for ((index, group) in request.groups.withIndex()) {
            // Cancellation is polled only between groups; groups already finished stay in the
            // returned execution.
            if (cancelled()) return StackExecution(done, cancelled = true)
            // Index 0 gives "group00" and index 12 gives "group12"; past 99 the name just grows to
            // three digits.
            val workdir = request.runDir.resolve(String.format("group%02d", index))
            val execution = when (request.engine) {
                CalibrationTool.SIRIL -> stackWithSiril(request, group, workdir, stamp, listener, cancelled)
                CalibrationTool.PIXINSIGHT -> stackWithPixInsight(request, group, workdir, stamp, listener, cancelled)
            }
            done += execution
            listener.onFrame(execution)
            // A group cancelled partway still reaches the listener above, and no later group
            // starts.
            if (execution.stages.any { it.cancelled }) return StackExecution(done, cancelled = true)
        }
        return StackExecution(done, cancelled = false)
    }

    /** A group that did not run: one failed stage saying why, and every declared master failed. */
    private fun refused(group: StackGroupPlan, reason: String, listener: StageListener): StackGroupExecution {
        // No start, finish or elapsed time, since nothing ran.
        val stage = StageResult("plan", group.label, false, null, null, null, reason)
        listener.onWarning("[${group.label}] $reason")
        listener.onStageDone(stage.stage, stage)
        // Each stackable block is reported as a failed master with an empty output and its
        // declared frame count, so every filter still appears in the results.
        val masters = group.planned.stackableBlocks.map { block ->
            MasterResult(group.label, block.filter, "", false, block.frames.size, reason, block.fromIndex)
        }
        return StackGroupExecution(group.label, masters, listOf(stage), emptyList(), null)
    }

    private fun stackWithSiril(
        request: StackRunRequest,
        group: StackGroupPlan,
        workdir: Path,
        stamp: String,
        listener: StageListener,
        cancelled: () -> Boolean,
    ): StackGroupExecution {
        // A missing Siril path refuses only this group; the loop in run goes on to the next one.
        val exe = sirilPath
            ?: return refused(group, "No Siril executable is set. Use Browse… in App settings › Paths.", listener)
        // The session's capabilities tell the planner whether Siril can read XISF inputs.
        val capabilities = processRunner.openSession(exe)
        val planned = StackPlanner.plan(
            StackPlanner.StackRequest(
                plan = group.planned,
                settings = request.settings,
                label = group.label,
                workdir = workdir,
                destination = group.masterFolder,
                readsXisf = capabilities.readsXisf,
                generatedAt = stamp,
                appVersion = appVersion,
                wantedFormByBlock = group.wantedFormByBlock,
                originalsCfaByBlock = group.originalsCfaByBlock,
            ),
        )
        // A Refused plan ends the group through refused; only Ready yields the prepared pipeline.
        val pipeline = when (planned) {
            is StackPlanner.StackOutcome.Refused -> return refused(group, planned.reason, listener)
            is StackPlanner.StackOutcome.Ready -> planned.prepared
        }
        // Plan warnings are reported only once the plan has been accepted.
        for (warning in group.planned.warnings) listener.onWarning("[${group.label}] $warning")
        Files.createDirectories(group.masterFolder)
        val sirilGroup = pipeline.createIntegrationJob()
        // Captured once so the per-stage timeout lambda below estimates from the same frame count.
        val frames = pipeline.countFrames
        val state = processRunner.runSirilStack(
            SirilStackRunRequest(
                exe = exe,
                groups = listOf(sirilGroup),
                // Scripts and logs stay in the run directory; the group's workdir may be cleaned up.
                runDir = request.runDir,
                // A stacking run never writes result.json (see SirilStackRunRequest).
                resultPath = request.runDir.resolve("stack-${workdir.fileName}.json"),
                perStageTimeout = { stage ->
                    StackPlanner.estimateDuration(stage, frames, request.settings.effectiveDrizzleScale)
                },
            ),
            listener::onLog,
            cancelled,
            listener::onLog,
        )
        // Failed and Cancelled keep whatever partial result exists, which may be null; NotStarted
        // is handled like a refusal.
        val result = when (state) {
            is StackRunState.Completed -> state.result
            is StackRunState.Failed -> {
                listener.onWarning("[${group.label}] ${state.reason}")
                state.partial
            }
            is StackRunState.Cancelled -> state.partial
            is StackRunState.NotStarted -> return refused(group, state.reason, listener)
        }
        val stages = result?.stages.orEmpty().toMutableList()
        // If the runner reports a cancel but no stage carries the flag, a synthetic cancelled
        // stage is added so the check in run stops the remaining groups.
        if (state is StackRunState.Cancelled && stages.none { it.cancelled }) {
            stages += StageResult("cancelled", group.label, false, null, null, null, "cancelled", cancelled = true)
        }
        // all is true on an empty list, so a failure with no stages at all still gets one failed
        // "run" stage carrying the reason.
        if (state is StackRunState.Failed && stages.all { it.ok }) {
            stages += StageResult("run", group.label, false, null, null, null, state.reason)
        }
        for (stage in stages) listener.onStageDone(stage.stage, stage)
        // The workdir is checked because the Siril path never creates it here.
        val kept = if (request.settings.keepIntermediates && Files.isDirectory(workdir)) {
            KeptIntermediates(workdir, folderBytes(workdir))
        } else null
        // With no result at all the group reports no masters and an empty ledger.
        return StackGroupExecution(group.label, result?.masters.orEmpty(), stages, result?.ledger.orEmpty(), kept)
    }

    /**
     * PixInsight stacks each filter block in two script runs: registration against the block's
     * first frame, then integration of the frames that registered.
     */
    private fun stackWithPixInsight(
        request: StackRunRequest,
        group: StackGroupPlan,
        workdir: Path,
        stamp: String,
        listener: StageListener,
        cancelled: () -> Boolean,
    ): StackGroupExecution {
        val exe = pixInsightPath
            ?: return refused(group, "No PixInsight executable is set. Use Browse… in App settings › Paths.", listener)
        // Refusals are checked in order: executable, blocked plan, no stackable block, then
        // PixInsight version.
        group.planned.blocked?.let { return refused(group, "this group cannot be stacked: $it", listener) }
        val blocks = group.planned.stackableBlocks
        if (blocks.isEmpty()) return refused(group, "no filter in this group has enough frames to integrate", listener)
        val capabilities = PixInsightCapabilities.fromPath(exe)
        capabilities.getVersionTooOldMessage()?.let { return refused(group, it, listener) }
        for (warning in group.planned.warnings) listener.onWarning("[${group.label}] $warning")
        Files.createDirectories(workdir)
        Files.createDirectories(group.masterFolder)
        val stages = mutableListOf<StageResult>()
        val masters = mutableListOf<MasterResult>()
        val verdicts = mutableListOf<FrameVerdict>()
        // Master names use the group's first label when it has one, falling back to the plan
        // label, sanitized either way.
        val folderLabel = StackPlanner.sanitize(group.planned.group.firstLabel() ?: group.label)
        for ((b, block) in blocks.withIndex()) {
            val frames = block.frames.map { it.path }
            // Each block gets its own folder, e.g. block01 for the second block, holding its
            // scripts, logs, result files and registered frames.
            val blockDir = workdir.resolve(String.format("block%02d", b))
            val registeredDir = blockDir.resolve("registered").also { Files.createDirectories(it) }
            val output = group.masterFolder.resolve(
                StackPlanner.stagedName(folderLabel, block.filter, group.planned.group.key.binning) + ".xisf",
            )

            // Registration.
            val registrationResult = blockDir.resolve("register-result.json")
            // Every frame of the block is registered against the block's first frame.
            val registration = runScript(
                exe, blockDir, "register", registrationResult,
                ScriptFactory.registrationScript(
                    RegistrationRun(
                        frames, frames.first(), registeredDir, registrationResult,
                        request.settings.drizzle, request.settings, capabilities,
                    ),
                    stamp, appVersion,
                ),
                StackPlanner.estimateDuration(PipelineStage.REGISTER, frames.size, 1.0),
                listener, cancelled,
            )
            val registered = registration.text?.let {
                runCatching { json.decodeFromString(RegistrationRunResult.serializer(), it) }.getOrNull()
            }
            // Only frames marked ok that also name an output move on to integration.
            val registeredOk = registered?.frames.orEmpty().filter { it.ok && it.output != null }
            // Error precedence: the script's own error, then "no frame registered" when the
            // process itself did not fail; stage puts any process failure ahead of both.
            val registerStage = stage(
                PipelineStage.REGISTER, group.label, registration,
                registered?.error ?: if (registration.failure == null && registeredOk.isEmpty()) "no frame registered" else null,
            )
            stages += registerStage
            listener.onStageDone(registerStage.stage, registerStage)
            // A cancel during registration leaves this block with no master entry and no verdicts.
            if (registerStage.cancelled) break

            // Integration of the frames that registered.
            var integrated: IntegrationRunResult? = null
            // Integration is skipped when registration failed, leaving integrated null and the
            // master failed.
            if (registerStage.ok) {
                val integrationResult = blockDir.resolve("integrate-result.json")
                // The non-null assertion holds because registeredOk kept only frames with an
                // output.
                val integration = runScript(
                    exe, blockDir, "integrate", integrationResult,
                    ScriptFactory.integrationScript(
                        IntegrationRun(
                            block.filter,
                            registeredOk.map { IntegrationFrame(Path.of(it.output!!)) },
                            output, integrationResult, request.settings, null, capabilities,
                        ),
                        stamp, appVersion,
                    ),
                    StackPlanner.estimateDuration(PipelineStage.INTEGRATE, registeredOk.size, 1.0),
                    listener, cancelled,
                )
                integrated = integration.text?.let {
                    runCatching { json.decodeFromString(IntegrationRunResult.serializer(), it) }.getOrNull()
                }
                // integrated?.ok != true also covers a missing or undecodable result file.
                val integrateStage = stage(
                    PipelineStage.INTEGRATE, group.label, integration,
                    integrated?.error ?: if (integration.failure == null && integrated?.ok != true) "no master was written" else null,
                )
                stages += integrateStage
                listener.onStageDone(integrateStage.stage, integrateStage)
            }
            // When integration was skipped, stages.last() is the register stage, so the master
            // carries the registration error.
            val masterOk = integrated?.ok == true
            masters += MasterResult(
                group = group.label,
                filter = block.filter,
                output = integrated?.output ?: output.toString(),
                ok = masterOk,
                declaredFrameCount = block.frames.size,
                error = if (masterOk) null else stages.last().error,
                declaredFromIndex = block.fromIndex,
                stackedFrameCount = integrated?.frameCount,
            )
            // Backslashes become slashes on both sides, so a path the script wrote as C:\a\x.fit
            // matches C:/a/x.fit from the plan.
            val registeredInputs = registeredOk.map { it.input.replace('\\', '/') }.toSet()
            for (frame in block.frames) {
                val light = frame.path.toString().replace('\\', '/')
                // A frame that registered but whose master failed gets FAILED with leftAt
                // integrate; if the registration result could not be read, no frame is reached, so
                // each gets UNKNOWN with leftAt register.
                val reached = light in registeredInputs
                verdicts += FrameVerdict(
                    light = frame.path.toString(),
                    group = group.label,
                    filter = block.filter,
                    outcome = when {
                        reached && masterOk -> ProcessingOutcome.INTEGRATED.id
                        registered == null -> ProcessingOutcome.UNKNOWN.id
                        else -> ProcessingOutcome.FAILED.id
                    },
                    leftAt = if (reached && masterOk) null else if (reached) PipelineStage.INTEGRATE.id else PipelineStage.REGISTER.id,
                    reason = registered?.frames?.firstOrNull { it.input.replace('\\', '/') == light }?.error,
                    exposureSec = frame.exposureSec,
                )
            }
            // A cancelled integration still records this block's master and verdicts before the
            // loop stops.
            if (stages.last().cancelled) break
        }
        // The plate solve runs only after a group with no cancelled stage, and only when the group
        // carries a solve hint.
        if (stages.none { it.cancelled }) {
            group.solveHint?.let { hint ->
                plateSolve(exe, capabilities, group, hint, masters, workdir, stamp, listener, cancelled)?.let {
                    stages += it
                    listener.onStageDone(it.stage, it)
                }
            }
        }
        // No directory check here: workdir was created above.
        val kept = if (request.settings.keepIntermediates) KeptIntermediates(workdir, folderBytes(workdir)) else null
        return StackGroupExecution(group.label, masters, stages, verdicts, kept)
    }

    /**
     * Plate-solves the group's integrated masters in place, seeded by [hint], trying first the VizieR
     * server that answered last ([runStamp]) and then those nearest the site; the server that answers
     * is kept for the next run. Null when there is nothing to solve or ImageSolver cannot run here.
     */
    private fun plateSolve(
        exe: Path,
        capabilities: PixInsightCapabilities,
        group: StackGroupPlan,
        hint: PlateSolveHint,
        masters: List<MasterResult>,
        workdir: Path,
        stamp: String,
        listener: StageListener,
        cancelled: () -> Boolean,
    ): StageResult? {
        // Only masters that were written are solved; with none, no stage is added.
        val integrated = masters.filter { it.ok }
        if (integrated.isEmpty()) return null
        val solver = PlateSolveHelper.findSolverScript(exe)
        PlateSolveHelper.solverUnavailableReason(capabilities, solver)?.let {
            // An unavailable solver gives a warning but no stage, so the group's stage list is not
            // marked failed.
            listener.onWarning("[${group.label}] plate solve skipped: $it")
            return null
        }
        val resultPath = workdir.resolve("plate-solve-result.json")
        val targets = integrated.map {
            // Input and output are the same path, so the solve writes into the master itself.
            PlateSolveTarget(it.filter, Path.of(it.output), Path.of(it.output), hint.raDeg, hint.decDeg, hint.arcsecPerPixel)
        }
        val servers = PlateSolveHelper.serversForSite(solver, stageProgressNow, runStamp.getValue())
        val run = runScript(
            exe, workdir, "plate-solve", resultPath,
            ScriptFactory.plateSolveScript(PlateSolveRun(solver!!, targets, resultPath, servers), stamp, appVersion),
            StackPlanner.estimateDuration(PipelineStage.PLATE_SOLVE, targets.size, 1.0),
            listener, cancelled,
        )
        val result = run.text?.let {
            runCatching { json.decodeFromString(PlateSolveRunResult.serializer(), it) }.getOrNull()
        }
        // Only the first master solved through VizieR that names its server updates the holder;
        // otherwise the stored server is left as it was.
        result?.masters?.firstOrNull { it.ok && it.vizier && it.server != null }?.server?.let { runStamp.setValue(it) }
        // Error precedence: the result's own error, then the first unsolved master as "filter:
        // error", then "the solver left no result" when nothing could be decoded.
        val unsolved = result?.masters.orEmpty().firstOrNull { !it.ok }
        return stage(
            PipelineStage.PLATE_SOLVE, group.label, run,
            result?.error ?: unsolved?.let { "${it.filter}: ${it.error ?: "not solved"}" }
                ?: if (result == null) "the solver left no result" else null,
        )
    }

    /** One script run: the result file's text, or why there is none. */
    private class ScriptRun(
        val startedAt: Instant,
        val finishedAt: Instant,
        val text: String?,
        val failure: String?,
        val cancelled: Boolean,
    )

    private fun runScript(
        exe: Path,
        dir: Path,
        name: String,
        resultPath: Path,
        script: String,
        timeout: Duration,
        listener: StageListener,
        cancelled: () -> Boolean,
    ): ScriptRun {
        /**
         * Taken before the script is written, so elapsed time includes writing it.
         */
        val started = Instant.now()
        val scriptPath = dir.resolve("$name.js")
        Files.writeString(scriptPath, script)
        /**
         * A stale result from an earlier run is removed, so any text read afterwards comes from
         * this run only.
         */
        Files.deleteIfExists(resultPath)
        val outcome = processRunner.runStack(
            PixInsightRunRequest(exe, scriptPath, dir.resolve("$name.log"), resultPath, timeout, resultIsCallerParsed = true),
            listener::onLog,
            cancelled,
        )
        /**
         * The result is read whatever the outcome, so a failed or cancelled run can still hand
         * back partial frames.
         */
        val text = if (Files.isRegularFile(resultPath)) Files.readString(resultPath) else null
        /**
         * FinishedUnparsed counts as no failure because resultIsCallerParsed leaves parsing to the
         * caller.
         */
        val failure = when (outcome) {
            is RunOutcome.Completed, is RunOutcome.FinishedUnparsed -> null
            is RunOutcome.Failed -> outcome.reason
            is RunOutcome.Cancelled -> "cancelled"
            is RunOutcome.NotStarted -> outcome.reason
        }
        return ScriptRun(started, Instant.now(), text, failure, outcome is RunOutcome.Cancelled)
    }

    private fun stage(stage: PipelineStage, group: String, run: ScriptRun, error: String?): StageResult {
        // A process failure overrides the result's error; the stage is ok only when both are null.
        val reason = run.failure ?: error
        return StageResult(
            stage = stage.id,
            group = group,
            ok = reason == null,
            startedAt = run.startedAt.toString(),
            finishedAt = run.finishedAt.toString(),
            elapsedSec = Duration.between(run.startedAt, run.finishedAt).toMillis() / 1000.0,
            error = reason,
            cancelled = run.cancelled,
        )
    }

    /**
     * Counts regular files at every depth; use closes the walk stream.
     */
    private fun folderBytes(folder: Path): Long =
        Files.walk(folder).use { paths -> paths.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum() }
}
