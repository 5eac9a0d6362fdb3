/*
 * Runs calibration, stacking and master building on this machine with the configured PixInsight
 * and Siril paths and one shared processing engine. A calibration request goes through a chain of
 * checks, and each refusal returns a not-started result. A request that passes gets a run
 * directory and per-job folders, then runs on PixInsight (a written script) or Siril (converted
 * masters and per-job work folders). A completed run then records its cosmetic correction, clears
 * stray staged copies and moves the staged output into the output root. Stacking and master
 * building are handed to their own pipeline and builder, and every entry point first checks the
 * run lock.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CalibratedFileNamer
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.CosmeticRunRecord
import com.taldarix.nightfront.processing.DefaultProcessorFactory
import com.taldarix.nightfront.processing.ResultParser
import com.taldarix.nightfront.processing.FileNames
import com.taldarix.nightfront.processing.FrameLevelStore
import com.taldarix.nightfront.processing.FrameLoader
import com.taldarix.nightfront.processing.FrameType
import com.taldarix.nightfront.processing.MasterConverter
import com.taldarix.nightfront.processing.MasterFrameBuilder
import com.taldarix.nightfront.processing.NightFrontCalibration
import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.SiteLatLon
import com.taldarix.nightfront.processing.SirilFrame
import com.taldarix.nightfront.processing.SirilJob
import com.taldarix.nightfront.processing.SirilRunRequest
import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackPipeline
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.processing.StagedCopy
import com.taldarix.nightfront.processing.StagingMover
import com.taldarix.nightfront.processing.ValueHolder
import com.taldarix.nightfront.processing.ProcessingStep

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

/**
 * Runs calibration, stacking and master-building jobs on this machine. Every entry point
 * expects the caller to already hold the run lock; the lock is not reentrant.
 */
class LocalJobExecutor(
    private val pixInsightPath: Path?,
    private val sirilPath: Path?,
    private val runsDir: Path?,
    private val workspaceRoot: Path?,
    private val runLock: ProcessingStep,
    /** Version string written into generated scripts. */
    private val appVersion: String = AppVersion.version,
    /** Runs the external processing tools. */
    private val processRunner: ProcessingEngine = DefaultProcessorFactory,
    /** Frame level store consulted before a calibration run starts. */
    private val processingStore: FrameLoader = FrameLevelStore.shared,
    /** Optional listener handed to the stack pipeline. */
    private val progressListener: SiteLatLon? = null,
    /** Stack settings handed to the stack pipeline. */
    private val stageFactory: ValueHolder = ValueHolder.nullHolder,
) : RunExecutor {
    /**
     * The checks run in a fixed order, and each returns CalibrateResult(NotStarted, null, null)
     * before any run directory is resolved or written. The result carries the final outcome, a
     * move result only when the run completed, and the run directory.
     */
    override fun execute(
        request: CalibrateRequest,
        sink: LogSink,
        cancelled: () -> Boolean,
    ): CalibrateResult {
        // The caller must already hold the run lock; taking it here would deadlock.
        check(runLock.isAvailable) {
            "LocalJobExecutor.execute runs inside the caller's held RunLock; " +
                "nothing holds it — take it around the call (never inside it: the lock is not reentrant)."
        }

        // `check` lets the call continue only when runLock.isAvailable is true; otherwise it
        // throws IllegalStateException carrying the message above.
        val calibrationEngine = request.engine
        val jobs = request.jobs

        // The photometry check comes before describeProblem, so a photometry request for Siril
        // gets this message even if the request has other problems too.
        if (request.photometry && calibrationEngine != CalibrationTool.PIXINSIGHT) {
            return CalibrateResult(RunOutcome.NotStarted("Calibrate for photometry runs on PixInsight only."), null, null)
        }

        // describeProblem yields a message to refuse with, or null to continue.
        request.describeProblem()?.let { return CalibrateResult(RunOutcome.NotStarted(it), null, null) }

        // Resolve the cosmetic correction for this engine; a refusal stops the run before
        // anything is written.
        val cosmetic = when (val source = request.cosmetic) {
            is CosmeticSource.FromSettings ->
                CalibrationResult.from(source.settings, calibrationEngine)
            is CosmeticSource.Transported ->
                CalibrationResult.from(
                    source.settings, source.defects, source.defectMapSha256, calibrationEngine,
                )
        }
        // A Refused result returns here; the Ready branch narrows the type so
        // calibratedSettings.cosmetic can be used below.
        val calibratedSettings = when (cosmetic) {
            is CalibrationResult.Refused ->
                return CalibrateResult(RunOutcome.NotStarted(cosmetic.message), null, null)
            is CalibrationResult.Ready -> cosmetic
        }

        // The `when` covers both tools, and a null path for the chosen engine refuses the run with
        // that engine's label in the message.
        val executable = when (calibrationEngine) {
            CalibrationTool.PIXINSIGHT -> pixInsightPath
            CalibrationTool.SIRIL -> sirilPath
        } ?: return CalibrateResult(
            RunOutcome.NotStarted("No ${calibrationEngine.label} executable is set. Use Browse… in App settings › Paths."),
            null,
            null,
        )

        // The FITS-master refusal applies only to PixInsight runs; Siril masters are handled later
        // by MasterConverter.
        if (calibrationEngine == CalibrationTool.PIXINSIGHT) {
            PixInsightScriptWriter.fitsMasterRefusal(jobs)?.let {
                return CalibrateResult(RunOutcome.NotStarted(it), null, null)
            }
        }

        // Frame level check against the processing store; a message refuses the run.
        NightFrontCalibration.refusalMessage(jobs, request.levelGate, processingStore)?.let {
            return CalibrateResult(RunOutcome.NotStarted(it), null, null)
        }

        // Log the cosmetic correction this run applies before anything runs.
        val cosmeticRecord = CosmeticRunRecord.create(calibratedSettings, calibrationEngine, jobs)
        // The summary is logged as a warning, with the job count, and is followed by one warning
        // for each note in the record.
        sink.onWarning(cosmeticRecord.describe(jobs.size))
        for (note in cosmeticRecord.notes) sink.onWarning("Cosmetic correction: $note")

        // runsDir may be null; resolveRunDir works from the request's run folders and that value.
        val runDir = ProcessingRunDirs.resolveRunDir(request.runFolders, runsDir)
        ProcessingRunDirs.writeRunOwner(runDir, request.projectFolderName, request.projectId)
        Files.createDirectories(runDir)
        val outputRoot = request.outputRoot

        // Every job gets the same directory layout under the staging area and the output root.
        val stagedDir = runDir.resolve("staged")
        // Folders are created once per distinct (panel, filter) pair; jobs (A, Ha), (A, Ha), (B,
        // OIII) create two. Panel is passed as the session and filter comes first in
        // resolveJobDirectory.
        for ((sessionName, filterName) in jobs.map { it.panel to it.filter }.distinct()) {
            Files.createDirectories(PixInsightScriptWriter.resolveJobDirectory(stagedDir, filterName, sessionName))
        }
        // createDirectories does nothing for folders that already exist, so reruns into the same
        // output root do not fail here.
        Files.createDirectories(outputRoot)
        for ((sessionName, filterName) in jobs.map { it.panel to it.filter }.distinct()) {
            Files.createDirectories(PixInsightScriptWriter.resolveJobDirectory(outputRoot, filterName, sessionName))
        }
        // Both engines write this file, and the cosmetic record is later added to the same path.
        val resultPath = runDir.resolve("result.json")
        val outcome = when (calibrationEngine) {
            CalibrationTool.PIXINSIGHT -> {
                // The script is written before the engine starts, stamped with the current time
                // and the app version.
                val scriptPath = runDir.resolve("calibrate.js")
                val run = CalibrationRun(
                    jobs = jobs,
                    stagingDirectory = stagedDir,
                    resultPath = resultPath,
                    cosmetic = calibratedSettings.cosmetic,
                    photometry = request.photometry,
                    integerResample = request.integerResample,
                )
                Files.writeString(
                    scriptPath,
                    PixInsightScriptWriter.buildCalibrationScript(
                        run,
                        ProcessingRunDirs.timestampFormat.format(Instant.now()),
                        appVersion,
                    ),
                )
                val logPath = runDir.resolve("pixinsight.log")
                // The timeout grows with the frame count; 40 frames gives 5 + 2 × 40 = 85 minutes.
                // The 2L keeps the product in Long arithmetic.
                val runRequest = PixInsightRunRequest(
                    exe = executable,
                    script = scriptPath,
                    log = logPath,
                    result = resultPath,
                    // Five minutes plus two per frame.
                    timeout = Duration.ofMinutes(5 + 2L * request.totalFrameCount),
                )
                // Engine log lines go to the sink, and the cancel predicate is polled by the
                // runner.
                val local = processRunner.runStack(runRequest, sink::onMessage, cancelled)
                // Only a completed run has its result rewritten; cancelled or failed outcomes pass
                // through unchanged.
                if (local is RunOutcome.Completed) {
                    // Rewrite this run's result.json with failure reasons before anything reads it.
                    val (targeted, message) =
                        ResultParser.applyReasonsToFile(resultPath, jobs, local.result)
                    // A message from applying reasons is logged, but the run still continues with
                    // the rewritten result.
                    if (message != null) sink.onWarning(message)
                    local.copy(result = targeted)
                } else {
                    local
                }
            }
            CalibrationTool.SIRIL -> {
                // Siril receives the plain cosmetic settings unwrapped from the Ready result.
                executeSiril(jobs, runDir, stagedDir, resultPath, executable, calibratedSettings.cosmetic.settings, sink, cancelled)
            }
        }
        // A completed run carries the cosmetic record unless persisting it beside
        // result.json failed; that failure is logged but does not fail the run.
        val finalOutcome = if (outcome is RunOutcome.Completed) {
            // addToFile returns a problem description, or null when the record was stored.
            val problem = CosmeticRunRecord.addToFile(resultPath, cosmeticRecord)
            if (problem != null) {
                sink.onWarning("Cosmetic correction: $problem")
                outcome
            } else {
                // Only the nested result gets the cosmetic record; the outcome's other fields stay
                // as they were.
                outcome.copy(result = outcome.result.copy(cosmetic = cosmeticRecord))
            }
        } else {
            outcome
        }
        // PixInsight can leave staged copies behind in staging; remove them so they are not
        // moved along with the calibrated frames.
        if (calibrationEngine == CalibrationTool.PIXINSIGHT && outcome is RunOutcome.Completed) {
            // Runs only after a completed PixInsight run. Each stray is deleted on its own, and
            // runCatching turns a failed delete into false, so one failure does not stop the
            // others; a warning is logged either way.
            for (stray in CalibrationResult.collectExistingFrames(jobs, stagedDir)) {
                val removed = runCatching { Files.deleteIfExists(stray) }.getOrDefault(false)
                sink.onWarning(
                    if (removed) "Cosmetic correction: removed a stray ${stray.fileName} from staging " +
                        "(PixInsight never put it in place of its calibrated frame)."
                    else "Cosmetic correction: could not remove a stray ${stray.fileName} from staging " +
                        "— it may reach ${outputRoot.fileName}${File.separator}."
                )
            }
        }
        // Staged files move only for a completed run; otherwise the caller gets a null move result
        // but still gets the run directory to inspect.
        val moveResult = if (outcome is RunOutcome.Completed) {
            StagingMover.moveFiles(stagedDir, outputRoot, sink::onMessage)
        } else null
        return CalibrateResult(finalOutcome, moveResult, runDir)
    }

    /**
     * A new pipeline is built on every call. In the code shown the method always returns
     * RunState.Ran wrapping whatever the pipeline produced.
     */
    override fun executeStack(
        request: StackRunRequest,
        sink: LogSink,
        cancelled: () -> Boolean,
        onFrame: (StackGroupExecution) -> Unit,
    ): RunState {
        // The caller must already hold the run lock, as in execute() above.
        check(runLock.isAvailable) {
            "LocalJobExecutor.executeStack runs inside the caller's held RunLock; " +
                "nothing holds it — take it around the call (never inside it: the lock is not reentrant)."
        }
        // The optional progress listener goes in as stageProgressNow and the stack settings as
        // runStamp.
        val pipeline = StackPipeline(
            pixInsightPath, sirilPath, appVersion, processRunner, stageProgressNow = progressListener,
            runStamp = stageFactory,
        )
        return RunState.Ran(
            pipeline.run(
                request,
                ProgressForwarder(sink, onFrame),
                cancelled,
            ),
        )
    }

    /**
     * Builds calibration masters under the request's run directory; no cosmetic correction,
     * staging or moves.
     */
    override fun executeMasters(
        request: MastersRequest,
        sink: LogSink,
        cancelled: () -> Boolean,
    ): MastersResult {
        // Same lock check as the other entry points, done before any builder or path is created.
        check(runLock.isAvailable) {
            "LocalJobExecutor.executeMasters runs inside the caller's held RunLock; " +
                "nothing holds it — take it around the call (never inside it: the lock is not reentrant)."
        }
        // Everything lives under request.runDir: temp files in tmp, results in result.json, and
        // logs in the run directory itself.
        val builder = MasterFrameBuilder(pixInsightPath, sirilPath, appVersion, processRunner)
        val run = PixInsightScriptWriter.MastersRun(
            groups = request.groups,
            runRoot = request.runDir,
            tempDir = request.runDir.resolve("tmp"),
            resultFile = request.runDir.resolve("result.json"),
            perGroupFlatIntegration = request.flatIntegration,
        )
        // The builder's outcome is wrapped as is; nothing here inspects or moves its output.
        val outcome = builder.buildMasters(
            engine = request.engine,
            run = run,
            logDir = request.runDir,
            // The builder's output goes to the sink as plain lines.
            sink = sink::onMessage,
            cancelled = cancelled,
        )
        return MastersResult(outcome)
    }

    /**
     * Siril path of execute: checks XISF support, converts masters to .fit, builds one SirilJob
     * per calibration job, then runs them all in one request.
     */
    private fun executeSiril(
        jobs: List<CalibrationJob>,
        runDir: Path,
        stagedDir: Path,
        resultPath: Path,
        sirilExe: Path,
        cosmetic: CosmeticCorrectionSettings,
        sink: LogSink,
        cancelled: () -> Boolean,
    ): RunOutcome {
        // The session's capabilities decide whether XISF lights are refused and are passed on to
        // master conversion.
        val capabilities = processRunner.openSession(sirilExe)
        if (!capabilities.readsXisf) {
            // Extensions match case-insensitively, so .XISF counts too; two jobs with 3 and 1 XISF
            // lights give 4 in the message.
            val xisfLights = jobs.sumOf { job -> job.lights.count { FileNames.fileExtension(it).equals("xisf", ignoreCase = true) } }
            if (xisfLights > 0) {
                // Light frames are never converted; refuse with guidance instead.
                return RunOutcome.NotStarted(
                    "This Siril build cannot read XISF and $xisfLights light(s) are .xisf — install a " +
                        "libXISF-enabled Siril build (siril-cli -f should list XISF).",
                )
            }
        }

        // Masters shared by several jobs appear more than once here. Any master later read with
        // getValue must be a key in fitByMaster, or getValue throws NoSuchElementException.
        val masterInputs = jobs.flatMap { listOfNotNull(it.masterBias, it.masterDark, it.masterFlat) }
        // The three conversion outcomes map to continuing with the lookup map, not starting with
        // the converter's message, or a cancelled outcome with no result.
        val fitByMaster: Map<Path, Path> = when (
            val converted = MasterConverter.convertMasters(
                masters = masterInputs,
                workRoot = runDir,
                capabilities = capabilities,
                libraryDir = sirilExe,
                piExe = pixInsightPath,
                stamp = appVersion,
                log = sink::onMessage,
                isCancelled = cancelled,
                engine = processRunner,
            )
        ) {
            is MasterConverter.ConvertOutcome.Ready -> converted.fitByMaster
            is MasterConverter.ConvertOutcome.Blocked -> return RunOutcome.NotStarted(converted.message)
            is MasterConverter.ConvertOutcome.Cancelled -> return RunOutcome.Cancelled(null)
        }

        val sirilRunDir = runDir.resolve("sirilwork")
        // Each job gets its own numbered work folder: index 3 gives job03, and index 120 gives
        // job120, since %02d only pads.
        val sirilJobs = jobs.mapIndexed { index, job ->
            val jobDir = sirilRunDir.resolve("job%02d".format(index))
            val inDir = jobDir.resolve("in")
            // The job's directory in the staging area, where its calibrated lights end up.
            val jobCalibrationDir = PixInsightScriptWriter.resolveJobDirectory(stagedDir, job.filter, job.panel)
            // Lights are copied into in/ under index-based names that keep their own extensions. A
            // master dark takes precedence over the bias, so a job with both stages only
            // mdark.fit; the flat is staged independently.
            val inputs = buildList {
                job.lights.forEachIndexed { i, src -> add(StagedCopy(src, inDir.resolve(FileNames.lightFileName(i, FileNames.fileExtension(src))))) }
                if (job.masterDark != null) add(StagedCopy(fitByMaster.getValue(job.masterDark), jobDir.resolve("mdark.fit")))
                else job.masterBias?.let { add(StagedCopy(fitByMaster.getValue(it), jobDir.resolve("mbias.fit"))) }
                job.masterFlat?.let { add(StagedCopy(fitByMaster.getValue(it), jobDir.resolve("mflat.fit"))) }
            }

            // scriptText is a lambda, so the script and its timestamp are produced only when the
            // runner asks for them. Each frame links its original, the Siril output name and the
            // final FITS path in the job's staging folder.
            SirilJob(
                scriptText = { buildSirilScript(index, job, jobDir, cosmetic) },
                workdir = jobDir,
                stageIn = inputs,
                frames = job.lights.mapIndexed { i, src ->
                    SirilFrame(
                        input = src,
                        sirilOutput = jobDir.resolve(FileNames.ppLightFileName(i)),
                        finalOutput = CalibratedFileNamer.resolveOutput(jobCalibrationDir, src, FrameType.FITS),
                    )
                },
                conversionReceipt = jobDir.resolve("light_conversion.txt"),
            )
        }

        // sink::onMessage is passed for both callback parameters, so both kinds of runner output
        // reach the same log.
        return processRunner.runSiril(
            SirilRunRequest(
                exe = sirilExe,
                jobs = sirilJobs,
                runDir = runDir,
                resultPath = resultPath,
                perJobTimeout = { job -> job.timeout() },
            ),
            sink::onMessage,
            cancelled,
            sink::onMessage,
        )
    }

    /**
     * Delegates to FileNames, adding the current timestamp and the app version for the script
     * header.
     */
    private fun buildSirilScript(
        jobIndex: Int,
        job: CalibrationJob,
        jobDir: Path,
        cosmetic: CosmeticCorrectionSettings,
    ): String = FileNames.calibrationScript(
        jobIndex, job, jobDir, cosmetic,
        ProcessingRunDirs.timestampFormat.format(Instant.now()), appVersion,
    )

    /**
     * Each job's timeout is derived from its own frame count through waitTimeout.
     */
    private fun SirilJob.timeout(): Duration = waitTimeout(frames.size)

    /**
     * Forwards the stack pipeline's log lines, warnings and stage results to the sink, and
     * its frame events to the caller's `onFrame`.
     */
    private class ProgressForwarder(
        private val sink: LogSink,
        private val onFrame: (StackGroupExecution) -> Unit,
    ) : StackPipeline.StageListener {
        // Each listener call forwards one-to-one to the sink or the onFrame callback, without
        // filtering.
        override fun onLog(message: String) = sink.onMessage(message)

        override fun onWarning(message: String) = sink.onWarning(message)

        override fun onStageDone(stage: String, result: StageResult) = sink.onStageComplete(stage, result)

        // The explicit invoke calls the onFrame property; a plain onFrame(execution) would resolve
        // to this member function and call itself.
        override fun onFrame(execution: StackGroupExecution) = onFrame.invoke(execution)
    }

    /** The workspace root parsed into a project root, or null when unset or unparsable. */
    private val workspace: ProjectRoot? by lazy { createWorkspace() }

    /**
     * The lazy property above calls this once on first access. It gives null when workspaceRoot is
     * unset, and any exception from style detection or ProjectRoot construction also turns into
     * null.
     */
    private fun createWorkspace(): ProjectRoot? {
        val raw = workspaceRoot ?: return null
        val text = raw.toString()
        return runCatching { ProjectRoot(PathStyle.detect(text), text) }.getOrNull()
    }

    /**
     * jobDirFor uses the same filter and panel layout that execute uses for staging and output
     * folders.
     */
    companion object {
        /** The job's directory under [path], laid out by filter and session. */
        fun jobDirFor(path: Path, job: CalibrationJob): Path =
            PixInsightScriptWriter.resolveJobDirectory(path, job.filter, job.panel)
    }
}
