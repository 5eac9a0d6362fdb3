/*
 * Turns a list of master frames into FITS paths for stacking. Every distinct master is planned
 * first, and a single blocked plan stops the run before any conversion starts. Siril plans are
 * converted first, then PixInsight plans. Each rung's outputs are copied into their library paths
 * only after that whole rung reports success. One retry budget is shared by every copy, and
 * cancellation is checked after each engine run and before each copy.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.XisfConversion.ConversionPlan
import java.nio.file.CopyOption
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Stack-time master conversion: turns every XISF master into the FITS the
 * stacker runs on.
 *
 * Each master is planned via [XisfConversion.planConversion]. The rungs need
 * different engines and I/O shapes, so each converts on its own and then
 * copies its output to the plan's FIT path; Ready-rung entries fall through
 * at the end. Siril runs as a [SirilJob] through the engine; PixInsight runs
 * one `runPixInsight` over its whole list. A PixInsight executable whose
 * `executableStatus` is missing or starts with "⚠️" counts as unavailable
 * for the plan.
 */
object MasterConverter {

    sealed class ConvertOutcome {
        /** master path → converted FITS path. */
        data class Ready(val fitByMaster: Map<Path, Path>) : ConvertOutcome()

        /** Conversion could not go ahead; [message] says why. */
        data class Blocked(val message: String) : ConvertOutcome()

        /**
         * Returned when an engine run reports cancellation or when isCancelled is true before a
         * copy into the library.
         */
        data object Cancelled : ConvertOutcome()
    }

    /**
     * Returns Ready only after every Siril and PixInsight plan has converted and been copied.
     * Otherwise it returns the first Blocked or Cancelled result it meets, and copies already made
     * stay in the library.
     */
    fun convertMasters(
        masters: List<Path>,
        workRoot: Path,
        capabilities: SirilCapabilities,
        libraryDir: Path,
        piExe: Path?,
        stamp: String,
        log: (String) -> Unit,
        isCancelled: () -> Boolean,
        engine: ProcessingEngine = DefaultProcessorFactory,
        copier: (Path, Path) -> Unit = { source, target -> Files.copy(source, target) },
    ): ConvertOutcome {
        // A null status falls through to true, so PixInsight counts as available only when there
        // is a status and it lacks the warning prefix.
        val piUnavailable = PixInsightRunner.executableStatus(piExe)?.startsWith("⚠️") ?: true
        // distinct() means a master listed twice is planned and converted once. associateWith
        // keeps first-seen order, and the final map reuses that order.
        val plans = masters.distinct().associateWith { master ->
            XisfConversion.planConversion(master, { Files.exists(it) }, capabilities.readsXisf, !piUnavailable)
        }
        // Every blocked master is gathered, so one message names them all instead of stopping at
        // the first.
        val blocked = plans.values.filterIsInstance<ConversionPlan.Blocked>()
        if (blocked.isNotEmpty()) {
            return ConvertOutcome.Blocked(
                XisfConversion.unreadableXisfMessage(blocked.map { it.xisf }),
            )
        }
        // Shared by every copy in both rungs, so retries spent on one copy are no longer there for
        // later ones.
        val budget = FileRetry.RetryBudget()

        // --- Siril rung: one batch script through the engine. ---
        val sirilPlans = plans.values.filterIsInstance<ConversionPlan.ViaSiril>()
        if (sirilPlans.isNotEmpty()) {
            val cliDir = workRoot.resolve("convert")
            val landed = workRoot.resolve("convert-landed")
            // Staged names come from the index, so plan 3 becomes m03.xisf → m03.fit. From index
            // 100 the name grows to three digits.
            val jobs = sirilPlans.mapIndexed { index, plan ->
                Triple(plan, cliDir.resolve("m%02d.xisf".format(index)), cliDir.resolve("m%02d.fit".format(index)))
            }
            // The stamp step finds its source XISF by matching the FIT file name against the
            // staged names. A FIT with no match, or whose source fails to decode, gets no keywords
            // written.
            val sirilJob = SirilJob(
                scriptText = {
                    val frames = jobs.map { (_, xisf, fit) -> xisf to fit }
                    val timestamp = ProcessingRunDirs.timestampFormat.format(Instant.now())
                    XisfConversion.buildSirilScript(frames, timestamp, stamp)
                },
                workdir = cliDir,
                stageIn = jobs.map { (plan, xisf, _) -> StagedCopy(plan.xisf, xisf) },
                frames = jobs.map { (plan, _, fit) ->
                    SirilFrame(plan.xisf, fit, landed.resolve(fit.fileName.toString()))
                },
                // Carries the source XISF's keywords onto the converted FIT.
                stamp = { fitPath ->
                    val source = jobs.firstOrNull { it.third.fileName == fitPath.fileName }?.first?.xisf
                    val decoded = source?.let { XisfReader.readFile(it) }
                    val carried = (decoded as? HeaderResult.Ok)?.header?.keywords
                        ?.let { XisfConversion.carriedKeywords(it) }
                        ?: emptyList()
                    if (carried.isNotEmpty()) FitsHeaderWriter.writeKeywords(fitPath, carried)
                },
            )
            // The per-job timeout grows with frame count: one job of 3 frames gets 2 + 3 = 5
            // minutes.
            val outcome = engine.runSiril(
                SirilRunRequest(
                    exe = libraryDir,
                    jobs = listOf(sirilJob),
                    runDir = workRoot,
                    resultPath = workRoot.resolve("convert-siril-result.json"),
                    perJobTimeout = { job -> Duration.ofMinutes(2L + job.frames.size) },
                ),
                onLine = { line -> log("convert: $line") },
                isCancelled = isCancelled,
            )
            if (outcome is RunOutcome.Cancelled) return ConvertOutcome.Cancelled
            // Any outcome that is neither Cancelled nor Completed with a result ends up here,
            // including a Completed run without frames.
            val frames = (outcome as? RunOutcome.Completed)?.result?.frames
                ?: return ConvertOutcome.Blocked("XISF→FIT conversion was cut short — run again")
            // A single failed frame blocks the whole run before anything is copied, so the library
            // never receives part of a Siril batch.
            val failed = frames.filter { !it.ok }
            if (failed.isNotEmpty()) {
                return ConvertOutcome.Blocked(buildSirilFailure(failed.map { Path.of(it.input) }))
            }
            for ((plan, _, fit) in jobs) {
                if (isCancelled()) return ConvertOutcome.Cancelled
                // Outputs are read from the landed directory under the same file name as the
                // staged FIT, not from the Siril work directory.
                val landedFit = landed.resolve(fit.fileName.toString())
                copyIntoLibrary(landedFit, plan.libraryFit, budget, copier)
                    ?.let { return ConvertOutcome.Blocked(it) }
            }
        }

        // --- PixInsight rung: one script run over every master. ---
        val pixPlans = plans.values.filterIsInstance<ConversionPlan.ViaPixInsight>()
        if (pixPlans.isNotEmpty()) {
            val scriptPath = workRoot.resolve("convert-xisf.js")
            val resultsPath = workRoot.resolve("convert-pi-result.json")
            val piOut = workRoot.resolve("convert-pi").also { Files.createDirectories(it) }
            // Output names follow plan order: the third PixInsight plan writes p02.fit.
            val work = pixPlans.mapIndexed { index, plan ->
                plan to piOut.resolve("p%02d.fit".format(index))
            }
            // The script embeds each source/output pair and the result path that the run's result
            // is read back from.
            Files.writeString(
                scriptPath,
                XisfConversion.buildPixInsightScript(
                    work.map { (plan, fit) -> plan.xisf to fit },
                    resultPath = resultsPath,
                    generatedAt = ProcessingRunDirs.timestampFormat.format(Instant.now()),
                    appVersion = stamp,
                ),
            )
            // The timeout is 5 minutes plus 2 per master, so 3 masters get 11 minutes.
            val outcome = engine.runStack(
                PixInsightRunRequest(
                    exe = piExe!!,
                    script = scriptPath,
                    log = workRoot.resolve("convert-pi.log"),
                    result = resultsPath,
                    timeout = Duration.ofMinutes(5 + 2L * pixPlans.size),
                ),
                onLine = { line -> log("convert: $line") },
                isCancelled = isCancelled,
            )
            if (outcome is RunOutcome.Cancelled) return ConvertOutcome.Cancelled
            val frames = (outcome as? RunOutcome.Completed)?.result?.frames
                ?: return ConvertOutcome.Blocked(
                    "PixInsight XISF→FIT conversion failed — see convert-pi.log in the run folder",
                )
            val failed = frames.filter { !it.ok }
            if (failed.isNotEmpty()) {
                // Only file names are listed, not full paths, to keep the message short.
                val names = failed.joinToString(", ") { Path.of(it.input).fileName.toString() }
                return ConvertOutcome.Blocked("PixInsight could not convert: $names")
            }
            // PixInsight writes straight into convert-pi, so copies are made from there without a
            // landed directory.
            for ((plan, fit) in work) {
                if (isCancelled()) return ConvertOutcome.Cancelled
                copyIntoLibrary(fit, plan.libraryFit, budget, copier)
                    ?.let { return ConvertOutcome.Blocked(it) }
            }
        }

        // A LinkedHashMap keeps the masters in their planned, first-seen order.
        val fitByMaster = LinkedHashMap<Path, Path>()
        for ((master, plan) in plans) {
            // Ready plans already have a FIT and need no copy. The Blocked branch cannot be
            // reached because any blocked plan returned earlier.
            val fit = when (plan) {
                is ConversionPlan.Ready -> plan.fit
                is ConversionPlan.ViaSiril -> plan.libraryFit
                is ConversionPlan.ViaPixInsight -> plan.libraryFit
                is ConversionPlan.Blocked -> error("blocked rung past the block check")
            }
            fitByMaster[master] = fit
        }
        return ConvertOutcome.Ready(fitByMaster)
    }

    /**
     * Message for masters Siril failed to convert; names the LZ4 cause when a
     * failed master reads as an LZ4-compressed XISF with a compressed sub-block.
     */
    fun buildSirilFailure(
        failed: List<Path>,
        readXisf: (Path) -> XisfResult = XisfDecoder::decodeFile,
    ): String {
        val names = failed.joinToString(", ") { it.fileName.toString() }
        val lz4Master = failed.any { path ->
            val block = (readXisf(path) as? XisfResult.Ok)?.layout?.compression
            // The LZ4 note needs both an lz4-prefixed codec and at least one sub-block that is not
            // stored. Null sub-blocks count as none.
            block != null && block.codec.startsWith("lz4") &&
                (block.subblocks ?: emptyList()).any { !it.isStored }
        }
        return if (lz4Master) {
            "Siril could not convert: " + names +
                " — a PixInsight 1.9.6 LZ4-compressed master this Siril cannot read. Save the master uncompressed in PixInsight, or run with PixInsight."
        } else {
            "Siril could not convert: $names"
        }
    }

    /**
     * Copies [source] to a `.partial` sibling of [target] and moves it into
     * place. An existing [target] is left alone. Returns an error message, or
     * null on success.
     */
    fun copyIntoLibrary(
        source: Path,
        target: Path,
        budget: FileRetry.RetryBudget,
        copier: (Path, Path) -> Unit = { from, to -> Files.copy(from, to) },
        tag: String = UUID.randomUUID().toString().take(8),
    ): String? {
        // An existing target counts as success with no copy made, so a rerun skips masters that
        // are already in the library.
        if (Files.exists(target)) return null
        // The random tag keeps two writers apart: with tag 1a2b3c4d, target x.fit is staged as
        // x.fit.1a2b3c4d.partial.
        val partial = target.resolveSibling("${target.fileName}.$tag.partial")
        try {
            Files.createDirectories(target.parent)
            copier(source, partial)
            try {
                FileRetry.moveWithRetry(partial, target, emptyArray<CopyOption>(), budget)
            } catch (e: FileAlreadyExistsException) {
                Files.deleteIfExists(partial)
            }
            return null
        } catch (e: Exception) {
            // Cleanup is wrapped so that a failing delete cannot replace the original error in the
            // returned message.
            runCatching { Files.deleteIfExists(partial) }
            return "Could not put the converted ${target.fileName} into the master library: " +
                (e.message ?: e.javaClass.simpleName)
        }
    }
}
