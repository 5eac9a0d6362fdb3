package com.taldarix.nightfront.processing

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.serialization.json.Json

/**
 * Drives `siril-cli` once per [SirilJob] and turns each script's output into
 * a [FrameResult].
 *
 * The same engine runs two kinds of work:
 *
 *  * [runBatch] — a series of per-frame jobs.
 *  * [runStack] — groups of ordered stages, each group ending in per-filter
 *    masters that are finalized after its last stage.
 *
 * Everything here is blocking and self-contained. Callers run these from a
 * background thread and get progress through a callback.
 */
object SirilRunner {

    /**
     * encodeDefaults writes fields that still hold their default values, so every report lists the
     * same keys.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Memoized `--version` / `-f` probe results keyed by binary path + mtime,
     * so a batch probes the binary once; replacing the binary bumps the mtime
     * and invalidates the entry.
     */
    private val versionCache = ConcurrentHashMap<Pair<String, Long>, SirilCapabilities>()

    /**
     * Verify the Siril executable the run is about to use.
     *
     * @return `null` when it exists and looks right; a message prefixed `⚠️`
     *   when it is runnable with a note; otherwise the reason it cannot be
     *   started.
     */
    fun executableStatus(path: Path?): String? {
        // A blank path is treated the same as no path.
        if (path == null || path.toString().isBlank()) {
            return "No Siril executable is set. Use Browse… in App settings › Paths."
        }
        val sirilBundleAdvice = AppBundles.missingProgramMessage(
            path,
            AppBundles.sirilNames,
            "Siril",
        )
        // Advice from the bundle resolver takes precedence; no file checks are made then.
        if (sirilBundleAdvice != null) return sirilBundleAdvice

        return checkExecutable(resolveCli(path))
    }

    /**
     * The Siril program found for [path] by the resolver, or [path] itself
     * when none is found.
     */
    fun resolveCli(path: Path): Path =
        AppBundles.findProgramInBundle(path, AppBundles.sirilNames) ?: path

    /** The file/folder/name half of the check, over an already resolved path. */
    private fun checkExecutable(resolved: Path): String? {
        val file = resolved.toFile()
        if (!file.exists()) return "There is no file at $resolved any more."
        if (file.isDirectory) return "$resolved is a folder — pick siril-cli.exe inside it."
        val name = file.name.lowercase()
        // Only these exact names are treated as the GUI binary; the check warns but does not
        // block.
        if (name == "siril.exe" || name == "siril") {
            return "⚠️ $resolved is Siril's GUI binary — pick siril-cli.exe beside it. Continuing anyway."
        }
        // Any name containing "siril" passes without a warning.
        if ("siril" !in name) {
            return "⚠️ $resolved doesn't look like a Siril executable — continuing anyway."
        }
        return null
    }

    /**
     * Probe [path]: `--version` for the release line and `-f` for the formats
     * the build reads. Cached by path + mtime once the binary answered at all.
     * Never throws — any failure degrades to [SirilCapabilities] with unknowns.
     */
    fun probeBinary(path: Path): SirilCapabilities {
        // An unreadable mtime falls back to 0, so the probe is still cached, under that key.
        val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(0L)
        val key = path.toString() to mtime
        // The cache key includes the mtime, so a probe of a replaced binary misses here and runs
        // again.
        versionCache[key]?.let { return it }

        val version = runCommand(path, "--version")
            .firstOrNull { it.isNotBlank() }
            ?.trim()
        val formatLines = runCommand(path, "-f")
        // Each output line is trimmed before matching its start.
        val fitsSupported = formatLines.any { it.trim().startsWith("XISF") }
        val capabilities = SirilCapabilities(version, fitsSupported)
        // Only remember a probe that got some answer out of the binary.
        if (version != null || formatLines.isNotEmpty()) versionCache[key] = capabilities
        return capabilities
    }

    /**
     * Run `path argument`, merged output, with a hard timeout. Any failure to
     * start or finish yields no lines (callers treat that as "unknown").
     */
    private fun runCommand(path: Path, argument: String): List<String> = runCatching {
        val process = ProcessBuilder(listOf(path.toString(), argument))
            .redirectErrorStream(true)
            .start()

        // Synchronized because the drain thread appends while this thread may take its snapshot
        // after the join below gives up.
        val collected = Collections.synchronizedList(mutableListOf<String>())
        // Drain on a separate thread so a chatty log can't fill the pipe (and
        // stall the waitFor below) before it exits.
        val drain = Thread { readOutput(process, collected) }
        // Daemon, so a reader still blocked on the pipe cannot keep the JVM alive.
        drain.isDaemon = true
        drain.start()

        // After a forced kill the pipe closes and the reader ends; the join is capped at 2 s so a
        // stuck read cannot hang the probe.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        drain.join(2_000)
        // A snapshot: lines that arrive after the join timed out are not included.
        collected.toList()
    }.getOrDefault(emptyList())

    /** Collect [process]'s merged output line by line; a read failure just ends the list. */
    private fun readOutput(process: Process, collected: MutableList<String>) {
        runCatching {
            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
                .forEachLine { collected.add(it) }
        }
    }

    /**
     * Run [request] to completion, one job at a time, honoring cancellation and
     * the watchdog timeout. [onMessage] is the shared progress sink.
     *
     * Never throws for an ordinary failure: those become [RunOutcome.NotStarted]
     * (could not begin) or a [RunOutcome.Failed] (began, could not finish). Only
     * a genuine cancellation returns [RunOutcome.Cancelled].
     */
    fun runBatch(
        request: SirilRunRequest,
        onMessage: (String) -> Unit,
        isCancelled: () -> Boolean,
        reportWaits: (String) -> Unit,
    ): RunOutcome {
        // A warning from the check, marked by the ⚠️ prefix, is forwarded and the run goes on; any
        // other message stops the run before it starts.
        when (val executableStatus = executableStatus(request.exe)) {
            null -> Unit
            else -> when {
                executableStatus.startsWith("⚠️") -> onMessage(executableStatus)
                else -> return RunOutcome.NotStarted(executableStatus)
            }
        }

        // An ISO-8601 instant, reused unchanged in every report for this run.
        val runStartedAt = Instant.now().toString()
        val frames = mutableListOf<FrameResult>()

        // Store retries span the whole run (one budget for every job's finalize).
        val storeRetryBudget = FileRetry.RetryBudget()
        try {
            request.jobs.forEachIndexed { index, job ->
                // Cut short between jobs. The report is written after each job,
                // so it is already on disk — this only reports what was kept.
                if (isCancelled()) {
                    writeRunReport(request, runStartedAt, frames, finishedAt = null)
                    return RunOutcome.Cancelled(buildRunResult(runStartedAt, frames))
                }
                // Two-digit padding: index 3 gives job03, and index 100 gives job100.
                val name = "job%02d".format(index)
                val scriptFile = request.runDir.resolve("$name.ssf")
                val logFile = request.runDir.resolve("$name.log")
                val started = System.nanoTime()
                // frames moved into place from this job
                var okCount = 0

                val process = try {
                    // The free-space check runs before any copy; its IllegalStateException lands
                    // in the Exception catch below, so this job fails and the run moves on to the
                    // next job.
                    ensureFreeSpace(request.runDir, job, onMessage)
                    stageInputs(job, isCancelled)
                    Files.createDirectories(request.runDir)
                    Files.writeString(scriptFile, job.scriptText())
                    ProcessBuilder(
                        listOf(
                            resolveCli(request.exe).toString(),
                            "-s",
                            scriptFile.toAbsolutePath().toString(),
                        )
                    )
                        .redirectErrorStream(true) // stdout carries Siril's output here
                        .redirectOutput(logFile.toFile())
                        .start()
                } catch (e: CancellationException) {
                    // Cancelled while copying inputs: recorded as cancelled, not
                    // as a failure.
                    for (frame in job.frames) {
                        frames += FrameResult(
                            frame.input.toString(),
                            frame.finalOutput.toString(),
                            false,
                            "cancelled — the run was cut short",
                        )
                    }
                    writeRunReport(request, runStartedAt, frames, finishedAt = null)
                    deleteTree(job.workdir)
                    onMessage("$name: cancelled while staging inputs")
                    return RunOutcome.Cancelled(buildRunResult(runStartedAt, frames))
                } catch (e: Exception) {
                    val error = "could not start $name: ${e.message ?: e.javaClass.simpleName}"
                    onMessage("$name: $error")
                    for (frame in job.frames) {
                        frames += FrameResult(frame.input.toString(), frame.finalOutput.toString(), false, error)
                    }
                    writeRunReport(request, runStartedAt, frames, finishedAt = null)
                    deleteTree(job.workdir)
                    // This skips only this job; the next job in the list still runs.
                    return@forEachIndexed
                }

                // Watchdog: poll until the process exits, is cancelled, or runs past
                // the deadline. Destroying on cancel/timeout kills only the
                // siril-cli process this run started.
                val timeout = request.perJobTimeout(job)
                // The deadline uses nanoTime, which is monotonic, and starts after launch, so
                // staging time does not count against the timeout.
                val deadline = System.nanoTime() + timeout.toNanos()
                var killedReason: String? = null
                var cancelled = false
                // Polling every 250 ms bounds how long a cancel request waits before the process
                // is killed.
                while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                    if (isCancelled()) {
                        process.destroyForcibly()
                        // The wait after destroyForcibly is capped at 5 s; the run records the
                        // kill either way.
                        process.waitFor(5, TimeUnit.SECONDS)
                        killedReason = "cancelled — the run was cut short"
                        cancelled = true
                        break
                    }
                    if (System.nanoTime() >= deadline) {
                        process.destroyForcibly()
                        process.waitFor(5, TimeUnit.SECONDS)
                        killedReason = "siril-cli did not finish $name within $timeout and was force-killed"
                        break
                    }
                }

                if (killedReason != null) {
                    for (frame in job.frames) {
                        frames += FrameResult(
                            frame.input.toString(),
                            frame.finalOutput.toString(),
                            false,
                            killedReason,
                        )
                    }
                    writeRunReport(request, runStartedAt, frames, finishedAt = null)
                    // Failure paths always delete the workdir, unlike the normal path, which obeys
                    // cleanupWorkdir.
                    deleteTree(job.workdir) // best effort — it may still hold an open handle
                    onMessage("$name: $killedReason")
                    if (cancelled) {
                        return RunOutcome.Cancelled(buildRunResult(runStartedAt, frames))
                    }
                    // A timed-out job ends the whole batch; later jobs are not started and the
                    // partial result carries the log tail.
                    return RunOutcome.Failed(
                        reason = killedReason,
                        exitCode = null,
                        logTail = readTail(logFile),
                        partial = buildRunResult(runStartedAt, frames),
                    )
                }

                // The loop above only exits normally once waitFor returned true, so exitValue
                // cannot throw here. The exit code alone never fails a frame: a frame is ok when
                // its output can be moved into place, even after a non-zero exit.
                val exitCode = process.exitValue()
                val conversionError = verifyReceipt(job)

                for (frame in job.frames) {
                    // Without a verified conversion receipt no frame is kept.
                    val result = when (conversionError) {
                        null -> buildFrameResult(frame, job.stamp, exitCode, name, storeRetryBudget)
                        else -> FrameResult(
                            frame.input.toString(),
                            frame.finalOutput.toString(),
                            false,
                            conversionError,
                        )
                    }
                    if (result.ok) okCount++
                    frames += result
                }
                // The receipt refusal is reported once per job, not once per frame.
                if (conversionError != null) onMessage("$name: $conversionError")

                // For example, 90 s for 30 frames gives " (3.0 s/frame)"; Locale.ROOT keeps the
                // decimal point independent of the system locale.
                val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
                val perFrame = if (job.frames.isEmpty()) {
                    ""
                } else {
                    " (%.1f s/frame)".format(Locale.ROOT, elapsed / job.frames.size)
                }
                onMessage(
                    "$name: ${okCount}/${job.frames.size} frame(s) ok in " +
                        "%.0f".format(Locale.ROOT, elapsed) + "s" + perFrame + ", exit $exitCode"
                )
                // Written after each job so a crash on a long run leaves progress.
                writeRunReport(request, runStartedAt, frames, finishedAt = null)
                // On the normal path the workdir is kept unless the job asks for cleanup.
                if (job.cleanupWorkdir) deleteTree(job.workdir)
            }

            val runFinishedAt = Instant.now().toString()
            writeRunReport(request, runStartedAt, frames, finishedAt = runFinishedAt)
            return RunOutcome.Completed(
                RunResult(1, runStartedAt, runFinishedAt, frames.toList()),
                null,
            )
        } finally {
            // Runs on every exit, including early returns, so waits spent on store retries are
            // always reported.
            storeRetryBudget.describeWaits()?.let(reportWaits) // remote I/O wait is not silence
        }
    }

    /**
     * Run a stack [request]: each group runs its stages in order through the
     * group workdir, then files every per-filter master and honors group
     * cleanup.
     *
     * Never throws for an ordinary failure — it becomes [StackRunState.NotStarted]
     * (could not begin) or a [StackRunState.Failed] (a stage timed out).
     * [StackRunState.Cancelled] is reserved for a real user cancellation.
     */
    fun runStack(
        request: SirilStackRunRequest,
        onMessage: (String) -> Unit,
        isCancelled: () -> Boolean,
        reportWaits: (String) -> Unit,
    ): StackRunState {
        when (val executableStatus = executableStatus(request.exe)) {
            null -> Unit
            else -> when {
                executableStatus.startsWith("⚠️") -> onMessage(executableStatus)
                else -> return StackRunState.NotStarted(executableStatus)
            }
        }

        val runStartedAt = Instant.now().toString()
        val stages = mutableListOf<StageResult>()
        val masters = mutableListOf<MasterResult>()

        // Store retries span every group's finalize.
        val storeRetryBudget = FileRetry.RetryBudget()
        try {
            for (group in request.groups) {
                // Cancelled between groups: the report is already on disk from the
                // last stage, so this only stops the next script from launching.
                if (isCancelled()) {
                    writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                    return StackRunState.Cancelled(buildStackResult(runStartedAt, stages, masters))
                }

                // Disk-space preflight before anything moves: the group's input
                // size, unless the request already states it.
                val groupInputBytes = group.inputBytesOverride
                    ?: group.stages.flatMap { it.job.stageIn }
                        .sumOf { runCatching { Files.size(it.source) }.getOrDefault(0L) }
                // Failures are ignored here; the space check below is the one that reports a
                // problem with the directory.
                runCatching {
                    Files.createDirectories(request.runDir)
                    Files.createDirectories(group.workdir)
                }
                val spaceCheck = DiskSpaceBudget.checkSpace(
                    path = group.workdir,
                    frameBytes = groupInputBytes,
                    frames = group.pipeline,
                    drizzleFactor = group.drizzleFactor,
                )
                // An unreadable free-space figure only warns; only a proven shortfall skips the
                // group.
                when (spaceCheck) {
                    is DiskSpaceCheck.TooLittle -> {
                        val shortfall = spaceCheck.describeShortfall
                        onMessage("${group.label}: $shortfall")
                        // first() requires the group to have at least one stage; the shortfall is
                        // recorded against that stage's id.
                        stages += StageResult(
                            stage = group.stages.first().stage.id,
                            group = group.label,
                            ok = false,
                            startedAt = Instant.now().toString(),
                            finishedAt = null,
                            elapsedSec = null,
                            error = shortfall,
                        )
                        // Every declared master is recorded as failed, so the report lists all of
                        // them even though the group never ran.
                        addMasterFailures(masters, group, shortfall)
                        writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                        deleteTree(group.workdir)
                        // Only this group is skipped; the next group still gets its own space
                        // check.
                        continue
                    }
                    is DiskSpaceCheck.Unknown -> onMessage("${group.label}: ${spaceCheck.describeUnknown}")
                    is DiskSpaceCheck.Sufficient -> Unit
                }

                // State for this group only; it is reset for each group.
                var groupCancelled = false
                var groupError: String? = null
                var stageTimeoutMessage: String? = null
                var lastLog: Path? = null
                var lastExit: Int? = null
                // Set only when the last stage ran with a verified receipt, which is the only way
                // masters get finalized.
                var reachedIntegration = false

                for ((stageIndex, staged) in group.stages.withIndex()) {
                    if (isCancelled()) {
                        groupCancelled = true
                        groupError = "cancelled — the run was cut short"
                        break
                    }
                    // For example, group "L", index 2, stage id "stack" gives "L-2-stack", used
                    // for both the .ssf and the .log name.
                    val label = "${group.label}-$stageIndex-${staged.stage.id}"
                    val scriptFile = request.runDir.resolve("$label.ssf")
                    val logFile = request.runDir.resolve("$label.log")
                    lastLog = logFile
                    val stageStartedAt = Instant.now()
                    val started = System.nanoTime()

                    // Stage this stage's inputs into its work dir, then launch.
                    val process = try {
                        stageInputs(staged.job, isCancelled)
                        Files.createDirectories(request.runDir)
                        Files.writeString(scriptFile, staged.job.scriptText())
                        ProcessBuilder(
                            listOf(
                                resolveCli(request.exe).toString(),
                                "-s",
                                scriptFile.toAbsolutePath().toString(),
                            )
                        )
                            .redirectErrorStream(true)
                            .redirectOutput(logFile.toFile())
                            .start()
                    } catch (e: CancellationException) {
                        val cancel = "cancelled — the run was cut short"
                        groupCancelled = true
                        groupError = cancel
                        recordStage(stages, staged, group, stageStartedAt, started, false, cancel)
                        writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                        onMessage("$label: cancelled while staging inputs")
                        break
                    } catch (e: Exception) {
                        val error = "could not start $label: ${e.message ?: e.javaClass.simpleName}"
                        groupError = error
                        recordStage(stages, staged, group, stageStartedAt, started, false, error)
                        writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                        onMessage("$label: $error")
                        break
                    }

                    // Each stage has its own timeout.
                    val timeout = request.perStageTimeout(staged.stage)
                    val deadline = System.nanoTime() + timeout.toNanos()
                    var killedReason: String? = null
                    while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                        if (isCancelled()) {
                            process.destroyForcibly()
                            process.waitFor(5, TimeUnit.SECONDS)
                            killedReason = "cancelled — the run was cut short"
                            groupCancelled = true
                            break
                        }
                        // Still inside the deadline: keep polling.
                        if (System.nanoTime() < deadline) continue
                        process.destroyForcibly()
                        process.waitFor(5, TimeUnit.SECONDS)
                        killedReason = "siril-cli did not finish $label within $timeout and was force-killed"
                        // Remembered so the run stops once this group's masters are recorded as
                        // failed and its workdir is handled.
                        stageTimeoutMessage = killedReason
                        break
                    }
                    if (killedReason != null) {
                        groupError = killedReason
                        recordStage(stages, staged, group, stageStartedAt, started, false, killedReason)
                        writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                        onMessage("$label: $killedReason")
                        break
                    }

                    val exitCode = process.exitValue()
                    lastExit = exitCode
                    val conversionError = verifyReceipt(staged.job)
                    // A receipt refusal takes precedence over the exit code, so the message names
                    // the reason nothing was kept.
                    val error = conversionError
                        ?: if (exitCode != 0) "siril-cli exited $exitCode during $label — see $label.log" else null
                    // The note is only computed for a successful stage; if the callback throws,
                    // there is simply no note.
                    val note = if (error == null) runCatching { staged.noteAfter?.invoke() }.getOrNull() else null
                    recordStage(stages, staged, group, stageStartedAt, started, error == null, error, note)
                    writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                    if (note != null) onMessage("$label: $note")
                    // The last stage ran with a trusted conversion: its masters are
                    // finalized below, whatever the exit code.
                    if (stageIndex == group.stages.lastIndex && conversionError == null) {
                        reachedIntegration = true
                    }
                    if (error != null) {
                        groupError = error
                        onMessage("$label: $error")
                        break
                    }
                    val elapsed = (System.nanoTime() - started) / 1_000_000_000.0
                    onMessage("$label: ok in %.0fs".format(Locale.ROOT, elapsed))
                }

                // Finalize every per-filter master, or record them all as failed
                // when the group never got through its last stage.
                if (reachedIntegration) {
                    // Counts the masters moved into place, for the summary line.
                    var filed = 0
                    for (master in group.masters) {
                        val destinationFor = group.landingPathFor
                        // The destination callback is consulted only when Siril produced the
                        // master. A null result or an exception falls back to finalOutput.
                        val output = if (destinationFor != null && Files.exists(master.sirilOutput)) {
                            runCatching { destinationFor(master) }.getOrNull() ?: master.finalOutput
                        } else {
                            master.finalOutput
                        }
                        val failure = moveOutput(
                            master.sirilOutput,
                            output,
                            group.stamp,
                            "no master from siril-cli (exit ${lastExit ?: "?"}) — see ${lastLog?.fileName}",
                            destinationExists = false,
                            retryBudget = storeRetryBudget,
                        )
                        if (failure == null) filed++
                        masters += MasterResult(
                            group.label,
                            master.filter,
                            output.toString(),
                            failure == null,
                            master.declaredFromIndex,
                            failure,
                            master.declaredToIndex,
                        )
                    }
                    onMessage("${group.label}: $filed/${group.masters.size} master(s) ok")
                } else {
                    // A group that stopped before its last stage records all of its masters as
                    // failed, with the first error it hit.
                    val reason = groupError ?: "the group never reached its integration stage"
                    addMasterFailures(masters, group, reason)
                }

                writeStackReport(request, runStartedAt, stages, masters, finishedAt = null)
                // The workdir is cleaned before a cancel or timeout return, so keepWorkdir is
                // honored on those paths too.
                if (!group.keepWorkdir) deleteTree(group.workdir)

                // A cancelled stage stops the whole run, distinct from a group
                // that merely failed.
                if (groupCancelled) {
                    return StackRunState.Cancelled(buildStackResult(runStartedAt, stages, masters))
                }
                // A stage that exceeded its timeout stops the run with a failure.
                stageTimeoutMessage?.let { message ->
                    return StackRunState.Failed(
                        reason = message,
                        exitCode = null,
                        logTail = readTail(lastLog ?: request.runDir),
                        partial = buildStackResult(runStartedAt, stages, masters),
                    )
                }
            }

            val runFinishedAt = Instant.now().toString()
            writeStackReport(request, runStartedAt, stages, masters, finishedAt = runFinishedAt)
            return StackRunState.Completed(
                StackRunResult(1, runStartedAt, runFinishedAt, stages.toList(), masters.toList())
            )
        } finally {
            storeRetryBudget.describeWaits()?.let(reportWaits) // remote I/O wait is not silence
        }
    }

    /**
     * Check siril-cli's conversion receipt against the staged inputs: the
     * receipt must list as many converted frames as were staged, and each line
     * must name the staged file at the same position.
     *
     * @return a refusal message, or `null` when the order verifies or there is
     *   no receipt to check.
     */
    private fun verifyReceipt(job: SirilJob): String? {
        val receiptFile = job.conversionReceipt ?: return null
        // An explicit conversion input count takes precedence over the number of frames; zero
        // means nothing was converted and there is nothing to check.
        val staged = job.conversionInputCount ?: job.frames.size
        if (staged == 0) return null

        val receiptLines = runCatching { Files.readAllLines(receiptFile) }.getOrNull()
            ?: return "siril-cli wrote no conversion receipt — the frame order cannot be trusted, " +
                "so nothing was kept"
        // Lines are trimmed and blank ones dropped before counting, so a trailing newline does not
        // change the count.
        val convertedLines = receiptLines.map { it.trim() }.filter { it.isNotEmpty() }

        if (convertedLines.size != staged) {
            return "siril-cli converted ${convertedLines.size} of $staged staged frame(s) — it skipped " +
                "one, which renumbers the sequence, so nothing was kept " +
                "(is every light a format this build reads?)"
        }

        // Only the first staged entries are compared, by position: line i of the receipt must
        // contain the file name staged at index i.
        val frames = job.stageIn.take(staged)
        frames.forEachIndexed { i, entry ->
            val name = entry.destination.fileName.toString()
            if (name !in convertedLines[i]) {
                return "siril-cli's conversion receipt does not list the staged frames in order " +
                    "(line ${i + 1} does not name $name), so nothing was kept"
            }
        }
        return null
    }

    /**
     * Turn one frame's output into a [FrameResult]: the frame is ok only when
     * its output could be moved into place (or is already there).
     */
    private fun buildFrameResult(
        frame: SirilFrame,
        onCopy: ((Path) -> Unit)?,
        exitCode: Int,
        name: String,
        retryBudget: FileRetry.RetryBudget,
    ): FrameResult {
        val failure = moveOutput(
            source = frame.sirilOutput,
            destination = frame.finalOutput,
            onCopy = onCopy,
            absentMessage = "no output from siril-cli (exit $exitCode) — see $name.log",
            retryBudget = retryBudget,
        )
        return FrameResult(
            frame.input.toString(),
            frame.finalOutput.toString(),
            failure == null,
            failure,
        )
    }

    /**
     * Move [source] into place at [destination]. With [destinationExists], a
     * missing source still succeeds when the destination is already there.
     *
     * @return `null` on success, otherwise an error message.
     */
    private fun moveOutput(
        source: Path,
        destination: Path,
        onCopy: ((Path) -> Unit)?,
        absentMessage: String,
        destinationExists: Boolean = true,
        retryBudget: FileRetry.RetryBudget,
    ): String? = try {
        when {
            Files.exists(source) -> {
                // onCopy sees the source path before the move, while the file is still there.
                onCopy?.invoke(source)
                Files.createDirectories(destination.parent)
                // REPLACE_EXISTING overwrites an earlier output at the destination.
                FileRetry.moveWithRetry(source, destination, arrayOf(StandardCopyOption.REPLACE_EXISTING), budget = retryBudget)
                null
            }
            // With the default, a frame whose output is already at its final place counts as ok
            // even when siril-cli wrote nothing this time.
            destinationExists && Files.exists(destination) -> null
            else -> absentMessage
        }
    } catch (e: Exception) {
        "finalizing failed: ${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Copy each of a job's staged inputs into place, skipping ones already
     * there. Cancellation is checked before each copy.
     */
    private fun stageInputs(job: SirilJob, isCancelled: () -> Boolean) {
        for (stage in job.stageIn) {
            // Thrown as CancellationException so callers can tell a cancel apart from a copy
            // failure.
            if (isCancelled()) throw CancellationException("cancelled while staging inputs")
            Files.createDirectories(stage.destination.parent)
            // An existing destination is reused as is, so a re-run does not copy the input again.
            if (!Files.exists(stage.destination)) {
                Files.copy(stage.source, stage.destination)
            }
        }
    }

    /**
     * Bail out before copying inputs if the run dir's filesystem can't hold
     * about six times this job's input size. When the free space can't be
     * read, only warn and continue.
     */
    private fun ensureFreeSpace(runDir: Path, job: SirilJob, onMessage: (String) -> Unit) {
        // With no inputs to stage, no free-space check is made.
        if (job.stageIn.isEmpty()) return
        val stagedBytes = job.stageIn.sumOf { runCatching { Files.size(it.source) }.getOrDefault(0L) }
        // For example, 2 GiB of inputs needs 12 GiB free, reported as 12288 MB.
        val neededBytes = stagedBytes * 6
        val usable = runCatching { Files.getFileStore(runDir).usableSpace }
        usable.onSuccess { free ->
            if (free < neededBytes) {
                throw IllegalStateException(
                    "not enough free space for this job: needs ~${neededBytes / (1024 * 1024)} MB " +
                        "staged locally, ${free / (1024 * 1024)} MB free"
                )
            }
        }.onFailure { error ->
            // Refuse on a demonstrated shortfall, not on an I/O failure reading it.
            onMessage(
                "⚠️ could not read the free space on $runDir (${error.message ?: error.javaClass.simpleName}) " +
                    "— this job needs about ${neededBytes / (1024 * 1024)} MB staged locally. Continuing anyway."
            )
        }
    }

    /** Recursively delete a work directory; a leftover tree is only noise. */
    private fun deleteTree(path: Path) {
        runCatching {
            // runCatching is inline, so this return leaves deleteTree itself.
            if (!Files.exists(path)) return
            Files.walk(path).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
    }

    /** The last few log lines, for a failure message. Empty if the read fails. */
    private fun readTail(log: Path, lines: Int = 20): List<String> = runCatching {
        if (!Files.isRegularFile(log)) {
            emptyList()
        } else {
            // The whole log is read into memory to take the last lines.
            Files.readAllLines(log).takeLast(lines)
        }
    }.getOrDefault(emptyList())

    private fun writeRunReport(
        request: SirilRunRequest,
        startedAt: String,
        frames: List<FrameResult>,
        finishedAt: String?,
    ) {
        // A failed report write is ignored; the run continues, and the report is written again
        // after the next job.
        runCatching {
            Files.createDirectories(request.resultPath.parent)
            Files.writeString(
                request.resultPath,
                json.encodeToString(
                    RunResult.serializer(),
                    RunResult(1, startedAt, finishedAt, frames.toList()),
                ),
            )
        }
    }

    /**
     * finishedAt is null, marking a result that was cut short.
     */
    private fun buildRunResult(startedAt: String, frames: List<FrameResult>): RunResult =
        RunResult(1, startedAt, null, frames.toList())

    /** Write the stack report; called after every stage result and group finalize. */
    private fun writeStackReport(
        request: SirilStackRunRequest,
        startedAt: String,
        stages: List<StageResult>,
        masters: List<MasterResult>,
        finishedAt: String?,
    ) {
        runCatching {
            Files.createDirectories(request.resultPath.parent)
            Files.writeString(
                request.resultPath,
                json.encodeToString(
                    StackRunResult.serializer(),
                    StackRunResult(1, startedAt, finishedAt, stages.toList(), masters.toList()),
                ),
            )
        }
    }

    private fun buildStackResult(
        startedAt: String,
        stages: List<StageResult>,
        masters: List<MasterResult>,
    ): StackRunResult =
        StackRunResult(1, startedAt, null, stages.toList(), masters.toList())

    /** Record every declared master of [group] as failed with [reason]. */
    private fun addMasterFailures(
        masters: MutableList<MasterResult>,
        group: SirilStackGroup,
        reason: String,
    ) {
        for (master in group.masters) {
            masters += MasterResult(
                group.label,
                master.filter,
                master.finalOutput.toString(),
                false,
                master.declaredFromIndex,
                reason,
                master.declaredToIndex,
            )
        }
    }

    /** Append one stage's result, timed from [startedAt] / [startNanos]. */
    private fun recordStage(
        stages: MutableList<StageResult>,
        staged: SirilStackStage,
        group: SirilStackGroup,
        startedAt: Instant,
        startNanos: Long,
        ok: Boolean,
        error: String?,
        note: String? = null,
    ) {
        stages += StageResult(
            stage = staged.stage.id,
            group = group.label,
            ok = ok,
            startedAt = startedAt.toString(),
            finishedAt = Instant.now().toString(),
            elapsedSec = (System.nanoTime() - startNanos) / 1_000_000_000.0,
            error = error,
            note = note,
        )
    }

}
