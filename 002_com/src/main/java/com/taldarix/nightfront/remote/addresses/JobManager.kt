package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.DefaultProcessorFactory
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.remote.CalibrateRequest
import com.taldarix.nightfront.remote.CapabilityReport
import com.taldarix.nightfront.remote.JobAccepted
import com.taldarix.nightfront.remote.JobOutcomeWire
import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.MastersRequest
import com.taldarix.nightfront.remote.RemoteEvent
import com.taldarix.nightfront.remote.RemoteJob
import com.taldarix.nightfront.remote.RetentionDefaults
import com.taldarix.nightfront.remote.RunState
import com.taldarix.nightfront.remote.ServerRefusal
import com.taldarix.nightfront.remote.SettingsDiffer
import com.taldarix.nightfront.remote.WireStageResult
import com.taldarix.nightfront.remote.addresses.WireConverter.outcomeLabel
import com.taldarix.nightfront.remote.addresses.WireConverter.stackOutcomeLabel
import com.taldarix.nightfront.remote.addresses.WireConverter.toWireOutcome
import com.taldarix.nightfront.remote.addresses.WireConverter.toWireOutcomeInTree
import com.taldarix.nightfront.remote.addresses.WireConverter.toWireStack
import com.taldarix.nightfront.app.AppVersion

import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The processing server's job machine: runs one submitted job at a time, keeps each
 * job's record on disk under the working folder, and answers progress reads from
 * memory.
 *
 * On first use the records on disk are reloaded: a record still marked running is
 * rewritten as interrupted, unreadable records are reported and left untouched, and
 * the job folders' work files are cleared. A finished job is dropped when its client
 * collects or forgets it, or once it has gone uncollected for seven days after it
 * finished.
 */

class JobManager(
    private val stateProvider: () -> ServerSettings,
    private val runner: ProcessingStep,
    private val engine: ProcessingEngine = DefaultProcessorFactory,
    private val serverName: String = AppVersion.defaultServerName(),
    private val clock: () -> Instant = { Instant.now() },
    private val idSource: () -> String = { UUID.randomUUID().toString() },
) {
    /** The manager's own scope, so a run outlives the request that started it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var loaded = false
    private var accepting = false
    private var current: ActiveJob? = null
    private val entries = LinkedHashMap<String, JobEntry>()
    private val messages = ArrayList<String>()

    /** Ids of expired jobs whose record could not be removed — kept listed and
     * retried at each pruning pass, with the notice raised once per id. */
    private val unremovable = LinkedHashSet<String>()

    /** Service notices (interruptions, unreadable, duplicate or unremovable records). */
    fun getMessages(): List<String> = synchronized(lock) { messages.toList() }

    /** Open listeners, so shutdown can close them. */
    private val listeners = ArrayList<CheckRequest>()

    /** The id of the job this server is running, if any. */
    fun currentJobId(): String? = synchronized(lock) { current?.id }

    /**
     * Scan the job records under the configured roots and reconcile with them:
     * restore jobs for client collection, mark interrupted runs, clear the job
     * folders' work files and prune expired jobs. Runs once, lazily, before the
     * first read or submit; notes go to the service message list.
     */
    fun loadRecords() {
        synchronized(lock) {
            // This is set before the scan, so any later or nested call returns at once, including
            // calls after a scan that threw partway.
            if (loaded) return
            loaded = true
            val roots = stateProvider().recordRoots
            for (entry in JobStore.scanJobs(roots)) when (entry) {
                is JobStore.ScanEntry.Readable -> {
                    var record = entry.record
                    if (record.state == "running") {
                        // This process is only starting now, so no job can still be
                        // running: the record is rewritten as interrupted.
                        record = record.copy(
                            state = "interrupted",
                            serverFinishedAt = clock().toString(),
                        )
                        try {
                            // When this write fails, the book still holds the interrupted record,
                            // so reads report it as interrupted even though the file says running.
                            JobStore.writeRecord(entry.jobDir, record)
                        } catch (e: Throwable) {
                            messages += "Job ${record.jobId} was interrupted, and its record in " +
                                "${entry.jobDir} could not be updated to say so (${e.message})."
                        }
                        messages += "Job ${record.jobId} was interrupted — this server stopped " +
                            "while it was running."
                    } else if (record.serverFinishedAt.parseInstantOrNull() == null) {
                        // No usable finish time: stamp one now, so pruning can age
                        // the record out.
                        record = record.copy(serverFinishedAt = clock().toString())
                        // A failed write is ignored. The stamped record is still used in memory,
                        // so it ages out this run, and the file is stamped again at the next
                        // start.
                        runCatching { JobStore.writeRecord(entry.jobDir, record) }
                    }
                    // The duplicate check comes after the rewrite above, so a second record still
                    // marked running is rewritten as interrupted on disk even though it is not
                    // reported.
                    if (entries.containsKey(record.jobId)) {
                        // Two readable records share an id: the first one found wins.
                        messages += "Job ${record.jobId} has a second record in " +
                            "${entry.jobDir}; the first one found is the one reported."
                        continue
                    }
                    entries[record.jobId] = JobEntry(entry.jobDir, record, null)
                }
                is JobStore.ScanEntry.Unreadable -> messages += "The job record in " +
                    "${entry.jobDir} could not be read (${entry.reason}); it is kept, untouched."
            }
            // Clear the work files of every job folder under every root.
            roots.forEach { root ->
                JobStore.listJobDirs(root).forEach { JobStore.clearWorkDir(it) }
            }
            pruneExpired()
        }
    }

    /**
     * Apply the retention rule: a finished job its client has not collected within
     * seven days of `serverFinishedAt` is dropped together with its folder. The
     * running job and records still marked running are kept. A job whose record
     * cannot be removed stays listed (caller holds [lock]).
     */
    private fun pruneExpired() {
        // The check is strictly before the cutoff: with a clock at day 10 noon, the cutoff is day
        // 3 noon. A job finished at 11:59 that day is dropped, and one finished exactly at noon is
        // kept.
        val cutoff = clock().minus(Duration.ofDays(7))
        // Filter builds a new map, so removing entries inside the loop below does not disturb this
        // iteration.
        val expired = entries.filter { (id, entry) ->
            id != current?.id &&
                entry.record.state != "running" &&
                entry.record.serverFinishedAt.parseInstantOrNull()?.isBefore(cutoff) == true
        }
        for ((id, entry) in expired) {
            JobStore.deleteTree(entry.dir)
            // The record file's presence is the test of removal, whatever deleteTree managed. The
            // entry is removed from the book only once that file is gone.
            if (Files.exists(JobStore.recordFile(entry.dir))) {
                // Set.add returns false for an id already listed, so each unremovable id raises
                // its notice once however many pruning passes retry it.
                if (unremovable.add(id)) messages += "Job $id was never collected by " +
                    "its client within ${RetentionDefaults.retentionLabel()}, and its " +
                    "record in ${entry.dir} could not be removed; it is still retained."
                continue
            }
            entries.remove(id)
            messages += "Job $id was dropped — its client never collected it within " +
                "${RetentionDefaults.retentionLabel()} of it finishing."
        }
    }

    /** A record's `serverFinishedAt` parsed back to an instant, or `null` when it is
     * missing or cannot be parsed. */
    private fun String?.parseInstantOrNull(): Instant? = this?.let {
        // This parses the ISO-8601 form that Instant.toString writes for every stamp this class
        // sets.
        runCatching { Instant.parse(it) }.getOrNull()
    }

    sealed interface SubmitResult {
        /** Accepted — poll [response]'s job id. */
        data class Accepted(val response: JobAccepted) : SubmitResult

        /** Refused with an HTTP [status]: 400 malformed, 409 busy, or 422 refused. */
        data class Refused(val status: Int, val refusal: ServerRefusal) : SubmitResult
    }

    /** Accept a JOBS POST body: validate, plan, persist, start. */
    fun submit(body: String): SubmitResult {
        loadRecords()
        // Unparseable text and JSON that is not an object both end in the same 400 refusal.
        val json = runCatching {
            SettingsDiffer.json.parseToJsonElement(body) as? JsonObject
        }.getOrNull() ?: return refuse(400, "malformed",
            "The request is not a JSON job.")
        RemoteJob.schemaMismatch(json)?.let { return refuse(400,
            "malformed", it) }
        // The schema is compared before decoding, so a version mismatch is reported by its
        // differences rather than as a decode error.
        val mismatch = SettingsDiffer.checkAgainst(
            RemoteJob.serializer().descriptor, json, RemoteJob.descriptorForKind,
        )
        if (!mismatch.isEmpty()) return refuse(400, "malformed",
            "The job does not match this server's version of NightFront — " +
                "${mismatch.describe()}.")
        val job = try {
            SettingsDiffer.json.decodeFromJsonElement(RemoteJob.serializer(), json)
        } catch (e: Throwable) {
            // Only the first line of a multi-line decoder message is sent back.
            return refuse(400, "malformed",
                "The job could not be read: ${e.message?.lineSequence()?.firstOrNull()}")
        }

        // Claim the slot synchronously, so two racing submissions cannot both be
        // accepted.
        synchronized(lock) {
            current?.let {
                return refuse(409, "busy",
                    "This server is already running job ${it.id}; it takes one job at a time.")
            }
            if (accepting) return refuse(409, "busy",
                "This server is accepting another job; it takes one job at a time.")
            // When runner.isAvailable is true, the submission is refused as busy, since the runner
            // is taken by a run this manager did not start.
            if (runner.isAvailable) return refuse(409, "busy",
                "This server is busy with a run of its own: " +
                    "${runner.displayName.ifEmpty { "another run" }}.")
            accepting = true
        }
        // This stays false on every early return (422 from planning, a failed record write, or any
        // throw), so the finally block frees the slot. It is set only once the job is in the book.
        var accepted = false
        try {
            val settings = stateProvider()
            val planned = when (job) {
                is RemoteJob.Calibrate -> JobPlanner.planCalibration(job, settings)
                is RemoteJob.Stack -> JobPlanner.planStack(job, settings)
                is RemoteJob.BuildMasters -> JobPlanner.planMasters(job, settings, engine)
            }
            val plan = when (planned) {
                is JobPlanner.PlanResult.Refused -> return refuse(
                    422, "refused", planned.reason,
                )
                is JobPlanner.PlanResult.Accepted -> planned.plan
            }

            val id = idSource()
            val dir = JobStore.jobDir(settings.workingRoot, id)
            val engineVersion = CapabilityProbe.readVersion(
                plan.engine, CapabilityProbe.resolveInstallPath(plan.engine, settings), engine,
            )
            val record = JobRecord(
                jobId = id,
                job = job,
                state = "running",
                serverStartedAt = clock().toString(),
                serverAppVersion = AppVersion.version,
                serverEngineVersion = engineVersion,
            )
            // A record that cannot be written is refused before any work starts,
            // and the half-created folder is removed.
            try {
                // The record is on disk as running before the run starts, so if the process stops
                // mid-run, the next loadRecords finds it and rewrites it as interrupted.
                JobStore.writeRecord(dir, record)
            } catch (e: Throwable) {
                JobStore.deleteTree(dir)
                return refuse(422, "refused",
                    "This server could not create the job's workspace in " +
                        "${JobStore.runsDir(settings.workingRoot)}: " +
                        "${e.message ?: e::class.simpleName}.")
            }
            val activeJob = ActiveJob(
                id = id, dir = dir, accept = plan, record = record,
                frames = ChatLog(),
            )
            // Current is set and accepting cleared in one locked step, so no moment exists where
            // another submission sees neither and slips in.
            synchronized(lock) {
                current = activeJob
                accepting = false
                entries[id] = JobEntry(dir, record, activeJob.frames)
                accepted = true
            }
            scheduleRun(activeJob)
            return SubmitResult.Accepted(
                JobAccepted(id, record, plan.contents),
            )
        } finally {
            // Every path that did not start a job releases the slot.
            if (!accepted) synchronized(lock) {
                accepting = false
            }
        }
    }

    fun getRecords(): List<JobRecord> = loadRecords().let {
        synchronized(lock) {
            // Every read prunes first, so expired jobs drop out even on a server that is never
            // restarted.
            pruneExpired()
            entries.values.map { it.record }
        }
    }

    fun getRecord(id: String): JobRecord? = loadRecords().let {
        synchronized(lock) {
            pruneExpired()
            entries[id]?.record
        }
    }

    /** The server's capability report. While the runner is busy with a run of its
     * own (and no job of this server is running), that run is named. */
    fun describeCapabilities(): CapabilityReport {
        loadRecords()
        val ownJob = currentJobId()
        // A foreign run is named only when no job of this server is running, so the two are never
        // reported together.
        val foreignRun = if (ownJob == null && runner.isAvailable) {
            runner.displayName.ifEmpty { "a run of its own" }
        } else {
            null
        }
        return CapabilityProbe.buildReport(
            stateProvider(),
            engine,
            AppVersion.version,
            ownJob,
            foreignRun,
        )
    }

    /** The job's logged lines, in order — `null` when the id has no in-memory log
     * (unknown, or restored from disk). */
    fun getFrameGroups(jobId: String): List<ChatLog.Line>? =
        synchronized(lock) { entries[jobId]?.frames?.lines() }

    /**
     * The job's progress since stream [position], as wire events followed by the
     * job's state, or `null` when the id is not known here. The outcome is only
     * attached once the job has left the running state.
     */
    fun eventsSince(jobId: String, position: Int): List<RemoteEvent>? {
        loadRecords()
        val entry = synchronized(lock) { entries[jobId] } ?: return null
        val tail = entry.frames?.entriesSince(position) ?: emptyList()
        val events = tail.map { e ->
            when (e) {
                is ChatLog.Line -> RemoteEvent.Line(e.channel, e.text)
                is ChatLog.Stage -> RemoteEvent.Stage(
                    e.label, WireStageResult.fromStageResult(e.stage),
                )
            }
        }
        val state = entry.record
        // Entries restored from disk have no log, so their events are the state alone.
        val terminal = state.state != "running"
        return events + RemoteEvent.State(state.state, if (terminal) state.outcome else null)
    }

    /**
     * Ask the running job to cancel. Cooperative only: the flag is read by the
     * engine between its steps.
     */
    enum class CancelOutcome { REQUESTED, NOT_RUNNING, UNKNOWN }

    fun requestCancel(jobId: String): CancelOutcome = loadRecords().let {
        synchronized(lock) {
            val active = current?.takeIf { it.id == jobId }
            when {
                active != null -> {
                    active.cancelled.set(true)
                    CancelOutcome.REQUESTED
                }
                entries.containsKey(jobId) -> CancelOutcome.NOT_RUNNING
                else -> CancelOutcome.UNKNOWN
            }
        }
    }

    /**
     * The client is done with this job: a finished job's folder and record are
     * removed; a running job is cancelled and removed when its run ends. The entry
     * leaves the book only once its record file is gone.
     */
    sealed interface ForgetResult {
        data object Dropped : ForgetResult
        /** The job is running here: cancellation was requested, and the record
         * is removed when the run ends. */
        data object Stopping : ForgetResult
        data object Unknown : ForgetResult
        data class Failed(val reason: String) : ForgetResult
    }

    fun forget(jobId: String): ForgetResult = loadRecords().let {
        synchronized(lock) {
            val active = current?.takeIf { it.id == jobId }
            if (active != null) {
                // Both flags are set under the lock that runOne takes before it reads abandoned. A
                // forget either lands before the run's book update and is honoured there, or finds
                // current cleared and discards directly.
                active.abandoned.set(true)
                active.cancelled.set(true)
                return ForgetResult.Stopping
            }
            val entry = entries[jobId] ?: return ForgetResult.Unknown
            val r = discardEntry(jobId, entry)
            if (r is PollResult.Failed) ForgetResult.Failed(r.reason) else ForgetResult.Dropped
        }
    }

    /** Remove an entry's folder first, then its book row once the record file is
     * gone (caller holds [lock]). */
    private fun discardEntry(id: String, entry: JobEntry): PollResult {
        JobStore.deleteTree(entry.dir)
        if (Files.exists(JobStore.recordFile(entry.dir))) {
            return PollResult.Failed(
                "The record in ${entry.dir} could not be removed; it is still retained.",
            )
        }
        entries.remove(id)
        return PollResult.Done
    }

    /**
     * Collect a job: the running job answers [PollResult.StillRunning]; any other
     * known job has its folder and record removed.
     */
    sealed interface PollResult {
        data object Done : PollResult
        data object StillRunning : PollResult
        data object Unknown : PollResult
        data class Failed(val reason: String) : PollResult
    }

    fun checkJob(jobId: String): PollResult = loadRecords().let {
        synchronized(lock) {
            // Collecting is destructive: any known job that is not running has its folder and
            // record removed.
            if (current?.id == jobId) return PollResult.StillRunning
            val entry = entries[jobId] ?: return PollResult.Unknown
            discardEntry(jobId, entry)
        }
    }

    /**
     * Start an HTTP listener on [boundTo] whose requests are answered by an
     * [ApiRouter] over this manager, guarded by [token]. Records are reconciled
     * first. Closed by [closeListeners].
     */
    fun listen(
        boundTo: InetSocketAddress,
        token: String,
        listeners_: HttpServerFactory = LocalHttpServer,
    ): CheckRequest {
        // A blank token is refused before records are loaded or a listener is bound.
        require(!token.isBlank()) {
            "A processing server needs a token; refusing to listen without one."
        }
        loadRecords()
        val listener = listeners_.start(boundTo, ApiRouter(this, token)::handle)
        synchronized(lock) { listeners += listener }
        return listener
    }

    /** Close every listener and ask the running job, if any, to cancel. */
    fun closeListeners() {
        // Listeners and the running job are copied under the lock and acted on outside it, so a
        // slow close does not hold the lock.
        val toClose: List<CheckRequest>
        val running: ActiveJob?
        synchronized(lock) {
            toClose = listeners.toList()
            listeners.clear()
            running = current
        }
        // RunCatching lets one failing close leave the rest still closed.
        toClose.forEach { runCatching(it::close) }
        // Cancellation is only requested, and this call does not wait for the run to end.
        running?.cancelled?.set(true)
    }

    private class ActiveJob(
        val id: String,
        val dir: Path,
        val accept: JobPlanner.Plan,
        val record: JobRecord,
        /** The running job's progress log, served to polling clients. */
        val frames: ChatLog,
        /** Cooperative-cancellation request, read by the engine between steps. */
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        /** The client has forgotten the job: when the run ends, its record and
         * folder are removed. */
        val abandoned: AtomicBoolean = AtomicBoolean(false),
        /** Completes with the run's final record. */
        val result: CompletableDeferred<JobRecord> = CompletableDeferred(),
    )

    /**
     * One row of the book: the job's folder, its record, and — for jobs accepted
     * during this server's lifetime — the in-memory progress log. Entries restored
     * from disk carry `null`.
     */
    private class JobEntry(
        val dir: Path,
        var record: JobRecord,
        val frames: ChatLog?,
    )

    /** Run one accepted job under the runner, then update the book and free the
     * slot. A cancelled run is recorded as interrupted. */
    private suspend fun runOne(active: ActiveJob): JobRecord {
        val final = try {
            runner.runSuspending(
                "processing server: ${describeRun(active)} (job ${active.id.take(8)})",
            ) { runJob(active) }
        } catch (e: CancellationException) {
            active.record.copy(state = "interrupted").also {
                // NonCancellable lets the interrupted record reach disk even though this coroutine
                // is being cancelled.
                withContext(NonCancellable) { JobStore.writeRecord(active.dir, it) }
            }
        }
        synchronized(lock) {
            val entry = entries[active.id]
            entry?.record = final
            // This is an identity check, so only this run clears the slot and never a job accepted
            // after it.
            if (current === active) current = null
            // A client that forgot the job while it ran: its record leaves now.
            if (active.abandoned.get() && entry != null) {
                when (val r = discardEntry(active.id, entry)) {
                    is PollResult.Failed -> messages += "Job ${active.id} was abandoned " +
                        "by its client, but ${r.reason}"
                    PollResult.Done, PollResult.StillRunning, PollResult.Unknown -> Unit
                }
            }
        }
        /**
         * The result completes after the book update, so an awaiter that next reads the record
         * sees the final state and a cleared slot.
         */
        active.result.complete(final)
        return final
    }

    /** Await a job's final record: the running job's result signal while it runs
     * here, else the stored record. */
    suspend fun awaitRecord(jobId: String): JobRecord? {
        val pending = findResult(jobId)
        if (pending != null) pending.await()?.let { return it }
        return getRecord(jobId)
    }

    /** The running job's result signal, when [jobId] is the running job. */
    fun findResult(jobId: String): Deferred<JobRecord>? = synchronized(lock) {
        current?.takeIf { it.id == jobId }?.result
    }

    /** Launch the run detached from the submitting request. */
    private fun scheduleRun(active: ActiveJob) {
        scope.launch { runOne(active) }
    }

    /**
     * The engine work of an accepted job, and the write of its final record.
     * Cancellation is cooperative: the engine reads the job's flag between steps.
     * Any other failure is recorded as a failed outcome.
     */
    private suspend fun runJob(active: ActiveJob): JobRecord {
        val accept = active.accept
        val record = try {
            val exec = LocalJobExecutor(
                accept.options.pixInsightExe,
                accept.options.sirilExe,
                JobStore.workDir(active.dir),
                accept.options.projectsRoot,
                runner,
                processRunner = engine,
                stageFactory = accept.options.vizierMemory,
            )
            val unknownFrame: (String) -> Unit = { name ->
                active.frames.onWarning(
                    "The engine reported a result for $name, which is not one of this " +
                        "job's frames — left out of the record.",
                )
            }
            when (accept) {
                is JobPlanner.CalibrationPlan -> {
                    val result = exec.execute(
                        CalibrateRequest(
                            accept.engine,
                            accept.frames,
                            accept.calibratedDir,
                            accept.settings,
                            RigRunFolders(null, "run"),
                            active.id,
                            LightCheckMode.CheckedByDispatcher,
                            integerResample = accept.integerResample,
                        ),
                        active.frames,
                        active.cancelled::get,
                    )
                    val wire = result.outcome.toWireOutcomeInTree(
                        result.move, accept.paths, accept.root, unknownFrame,
                    )
                    active.record.copy(
                        state = result.outcome.outcomeLabel(),
                        serverFinishedAt = clock().toString(),
                        outcome = wire,
                    )
                }
                is JobPlanner.StackPlan -> {
                    val intDir = ProcessingRunDirs.resolveRunDirForLabel(
                        "run", JobStore.workDir(active.dir),
                    )
                    Files.createDirectories(intDir)
                    val request = StackRunRequest(
                        accept.engine, accept.settings, accept.groups, intDir, null,
                    )
                    val execution = when (
                        val ran = exec.executeStack(request, active.frames, active.cancelled::get)
                    ) {
                        is RunState.Ran -> ran.execution
                        is RunState.NotStarted -> throw IllegalStateException(ran.reason)
                        is RunState.Failed -> throw IllegalStateException(ran.reason.toString())
                    }
                    val kept = execution.groups.mapNotNull { it.keptIntermediates }
                    if (kept.isNotEmpty()) {
                        // The sum is in bytes, shown as whole MB by integer division. For example,
                        // 1,572,864 + 2,097,152 = 3,670,016 bytes gives 3 MB.
                        val totalBytes = kept.fold(0L) { sum, frames -> sum + frames.bytes }
                        active.frames.onWarning(
                            "Kept intermediate frames (${totalBytes / 1048576L} MB) are on this " +
                                "server only until this job ends — a job run on another machine " +
                                "keeps nothing. Stack on the machine you want them on to keep them.",
                        )
                    }
                    active.record.copy(
                        state = execution.stackOutcomeLabel(),
                        serverFinishedAt = clock().toString(),
                        outcome = execution.toWireStack(accept.paths, accept.root, unknownFrame),
                    )
                }
                is JobPlanner.MasterBuildPlan -> {
                    val intDir = ProcessingRunDirs.resolveRunDirForLabel(
                        "run", JobStore.workDir(active.dir),
                    )
                    Files.createDirectories(intDir)
                    val result = exec.executeMasters(
                        MastersRequest(
                            accept.engine, accept.masters, accept.settings, intDir,
                        ),
                        active.frames,
                        active.cancelled::get,
                    )
                    val wire = result.outcome.toWireOutcome(accept.masterIndexes, accept.root, unknownFrame)
                    active.record.copy(
                        state = result.outcome.outcomeLabel(),
                        serverFinishedAt = clock().toString(),
                        outcome = wire,
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            val reason = "The server's run failed before it finished: " +
                (failure.message ?: failure::class.simpleName)
            active.frames.onWarning(reason)
            active.record.copy(
                state = "failed",
                serverFinishedAt = clock().toString(),
                outcome = JobOutcomeWire.Failed(reason, null, emptyList(), null),
            )
        }
        // The final record is written outside the try, so a write failure is not turned into a
        // failed outcome. NonCancellable keeps the write from being skipped during cancellation.
        withContext(NonCancellable) { JobStore.writeRecord(active.dir, record) }
        return record
    }

    private fun describeRun(active: ActiveJob): String = when (val a = active.accept) {
        is JobPlanner.CalibrationPlan -> {
            // Lights are counted across all frame groups, and only exactly one is singular, so
            // zero reads "0 lights".
            val lights = a.frames.sumOf { it.lights.size }
            "calibrating $lights light${if (lights == 1) "" else "s"} for a client"
        }
        is JobPlanner.StackPlan -> "stacking ${a.countFrames} frame${if (a.countFrames == 1) "" else "s"} " +
            "in ${a.groups.size} group${if (a.groups.size == 1) "" else "s"} for a client"
        is JobPlanner.MasterBuildPlan -> "building ${a.masters.size} master" +
            "${if (a.masters.size == 1) "" else "s"} for a client"
    }

    private fun refuse(status: Int, reason: String, text: String): SubmitResult.Refused =
        SubmitResult.Refused(status, ServerRefusal(reason, text))

    companion object
}
