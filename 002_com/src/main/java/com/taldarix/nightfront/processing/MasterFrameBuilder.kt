/*
 * Turns a masters run (the frame groups to stack, a temp folder and a result file) into tool runs
 * and returns one RunOutcome. buildMasters checks a PixInsight-only FITS refusal, creates the temp
 * and output folders, and then dispatches on the tool. The PixInsight path writes one build script
 * into logDir and hands it to the shared ProcessingEngine. The Siril path converts the
 * calibrate-with masters to .fit, builds one staged job per group, runs all jobs through the same
 * engine, and may then ask PixInsight for .xisf twins of the new masters.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Builds calibration masters: PixInsight builds all of the run's masters in one script run,
 * Siril runs one job per master.
 */
internal class MasterFrameBuilder(
    private val pixInsightPath: Path?,
    private val sirilPath: Path?,
    private val runLabel: String,
    private val runner: ProcessingEngine,
) {
    /** Receives progress lines. */
    fun interface LineSink { fun line(text: String) }

    /**
     * Builds the run's masters with the chosen tool: PixInsight runs one build script for all
     * jobs, Siril runs one job per master. Returns NotStarted when the tool's executable is not set
     * or the tool cannot take the inputs.
     */
    fun buildMasters(
        engine: CalibrationTool,
        run: PixInsightScriptWriter.MastersRun,
        logDir: Path,
        sink: LineSink,
        cancelled: () -> Boolean,
    ): RunOutcome {
        if (engine == CalibrationTool.PIXINSIGHT) {
            // This refusal is checked before any folder is created, so a refused PixInsight run
            // leaves nothing on disk.
            PixInsightScriptWriter.flatPrepassFitsRefusal(run.groups)?.let { return RunOutcome.NotStarted(it) }
        }
        // Folders are created before the executable is checked, so a NotStarted for a missing
        // executable still leaves them behind.
        Files.createDirectories(run.tempDir)
        run.groups.map { it.outputPath.parent }.distinct()
            .forEach { Files.createDirectories(it) }
        return when (engine) {
            CalibrationTool.PIXINSIGHT -> run {
                val exe = pixInsightPath
                    ?: return RunOutcome.NotStarted("No PixInsight executable is set. Use Browse… in App settings › Paths.")
                val scriptPath = logDir.resolve("build-masters.js")
                val stamp = ProcessingRunDirs.timestampFormat.format(Instant.now())
                Files.writeString(scriptPath, PixInsightScriptWriter.buildMasterScript(run, stamp, runLabel))
                // The timeout grows with the work: two groups holding 15 frames in all get 10 +
                // 2·2 + 15/3 = 19 minutes.
                runner.runStack(
                    PixInsightRunRequest(
                        exe, scriptPath, logDir.resolve("pixinsight.log"), run.resultFile,
                        estimateRunDuration(run.groups)),
                    sink::line, cancelled)
            }

            CalibrationTool.SIRIL -> run {
                val sirilExe = sirilPath
                    ?: return RunOutcome.NotStarted("No Siril executable is set. Use Browse… in App settings › Paths.")
                buildMastersWithSiril(run, logDir, sirilExe, sink, cancelled)
            }
        }
    }

    /** Builds each master as its own Siril job, staged in a per-job folder under `tmp`. */
    private fun buildMastersWithSiril(
        mastersRun: PixInsightScriptWriter.MastersRun,
        runDir: Path,
        sirilExe: Path,
        lines: LineSink,
        cancelled: () -> Boolean,
    ): RunOutcome {
        val siril = runner.openSession(sirilExe)
        // The XISF check runs before any conversion or staging, so an unreadable sub stops the run
        // with a count of the .xisf subs.
        if (!siril.readsXisf) {
            // This Siril build cannot read XISF frames.
            val xisfCount = mastersRun.groups.sumOf { g -> g.frames.count { FileNames.fileExtension(it).equals("xisf", true) } }
            if (xisfCount > 0) return RunOutcome.NotStarted(
                "This Siril build cannot read XISF and $xisfCount calibration sub(s) are .xisf — install a libXISF-enabled Siril build (siril-cli -f should list XISF)."
            )
        }
        // The masters the jobs calibrate against, converted to .fit for Siril.
        val calibrateWithPaths = mastersRun.groups.mapNotNull { it.calibrateWith }
        // Blocked becomes NotStarted and Cancelled becomes Cancelled(null); only Ready yields the
        // map from each master path to its .fit copy.
        val fitByMaster = when (
            val outcome = MasterConverter.convertMasters(
                calibrateWithPaths, runDir, siril, sirilExe, pixInsightPath, runLabel, lines::line, cancelled,
                runner,
            )
        ) {
            is MasterConverter.ConvertOutcome.Blocked -> return RunOutcome.NotStarted(outcome.message)
            is MasterConverter.ConvertOutcome.Cancelled -> return RunOutcome.Cancelled(null)
            is MasterConverter.ConvertOutcome.Ready -> outcome.fitByMaster
        }
        // Progress detail for each flat job, before dispatch.
        for ((j, group) in mastersRun.groups.withIndex()) {
            // Only flat groups get a rejection note; j is the same index that names the job
            // folder, so group 3 logs as "job03: …".
            if (group.kind != FrameKind.FLAT) continue
            FileNames.flatRejectionNote(group.frames.size, mastersRun.perGroupFlatIntegration)
                ?.let { lines.line(String.format("job%02d: %s", j, it)) }
        }
        // Each group j stages into tmp/jobNN under runDir, with its subs renamed by index under
        // "in" and their own extension kept.
        val stackJobs = mastersRun.groups.mapIndexed { j, group ->
            val jobDir = runDir.resolve("tmp").resolve(String.format("job%02d", j))
            val subframes = ArrayList<StagedCopy>()
            for ((i, sameFolderInput) in group.frames.withIndex()) {
                val extension = FileNames.fileExtension(sameFolderInput)
                subframes.add(StagedCopy(sameFolderInput, jobDir.resolve("in").resolve(FileNames.subFileName(i, extension))))
            }
            // getValue throws if the converter's map lacks this calibrate-with path; the copy is
            // staged as precal.fit beside the subs.
            group.calibrateWith?.let { subframes.add(StagedCopy(fitByMaster.getValue(it), jobDir.resolve("precal.fit"))) }
            // The job's master.fit is collected back to the group's output path.
            val collect = listOf(SirilFrame(group.outputPath, jobDir.resolve("master.fit"), group.outputPath))
            // scriptText and stamp are lambdas, so the script's timestamp is taken when the lambda
            // is invoked, not when the job list is built.
            SirilJob(
                scriptText = {
                    FileNames.masterStackScript(
                        j, group, jobDir, mastersRun.perGroupFlatIntegration,
                        ProcessingRunDirs.timestampFormat.format(Instant.now()), runLabel,
                    )
                },
                workdir = jobDir, stageIn = subframes, frames = collect,
                stamp = { published -> FitsHeaderWriter.writeKeywords(published, group.keywords) },
            )
        }
        // The per-job timeout counts every staged file, the precal copy included: 20 subs plus a
        // precal give 7 + 21/2 = 17 minutes.
        val request = SirilRunRequest(
            exe = sirilExe, jobs = stackJobs, runDir = runDir, resultPath = mastersRun.resultFile,
            perJobTimeout = { estimateDurationForCount(it.stageIn.size) },
        )
        val built = runner.runSiril(request, lines::line, cancelled)
        // Optional .xisf twins of the built .fit masters, written by a PixInsight conversion pass.
        val builtFits = (built as? RunOutcome.Completed)?.result?.frames
            ?.filter { it.ok }?.map { Path.of(it.output) } ?: emptyList()
        if (builtFits.isNotEmpty()) {
            // This is true when the status is null or begins with "⚠️", and false only for any
            // other status.
            val transparent = PixInsightRunner.executableStatus(pixInsightPath)?.startsWith("⚠️") != false
            // Any exception inside this block is caught and logged as one line, and the Siril
            // outcome is returned unchanged.
            if (transparent) runCatching {
                // Only an exact ".fit" ending is swapped, so M_flat.fit gets M_flat.xisf, while
                // a.fits would get a.fits.xisf.
                val pairs = builtFits.map { it to it.resolveSibling(it.fileName.toString().removeSuffix(".fit") + ".xisf") }
                val twinScript = runDir.resolve("convert-twin.js")
                val twinResult = runDir.resolve("convert-twin-result.json")
                val stamp = ProcessingRunDirs.timestampFormat.format(Instant.now())
                Files.writeString(twinScript, XisfConversion.buildPixInsightScript(pairs, twinResult, stamp, runLabel))
                // Progress lines from this pass are dropped; its timeout is 5 + 2 minutes per
                // pair, so 3 twins get 11 minutes.
                val twinRun = runner.runStack(
                    PixInsightRunRequest(
                        pixInsightPath!!, twinScript, runDir.resolve("convert-twin.log"), twinResult,
                        java.time.Duration.ofMinutes(5 + 2L * pairs.size)),
                    { }, cancelled)
                // Any outcome other than Completed counts as zero twins written.
                val ok = (twinRun as? RunOutcome.Completed)?.result?.frames?.count { it.ok } ?: 0
                lines.line("twin: $ok/${pairs.size} .xisf twin(s) written beside the new master(s)")
            }.onFailure { lines.line("twin: .xisf twin conversion failed (${it.message}) — the .fit masters stand alone") }
        }
        // The result is the Siril run's outcome whatever the twin pass did.
        return built
    }
}
