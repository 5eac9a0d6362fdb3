/*
 * Tracks remote-compute jobs from creation until they are collected, forgotten or abandoned, and
 * exposes their state as Compose snapshot state for the UI. beginCalibrate, beginStack and
 * beginMasters reserve claim marks in memory and return a RemoteJobTicket. The ticket's hook
 * callbacks save the job to the pending-job store, write a marker into the input folder, record
 * the server's receipt and drop the entry once live following starts or stops. Jobs not followed
 * live are polled by collectReports, which runRefreshLoop calls on a timer. abandonJob and
 * collection share lock, abandoning and committingJobId so the same job is not recorded and
 * abandoned at the same time.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.processing.RemoteJobMarker
import com.taldarix.nightfront.remote.AstroBinIngestFacts
import com.taldarix.nightfront.remote.CalibrationIngestPlan
import com.taldarix.nightfront.remote.IngestOutcome
import com.taldarix.nightfront.remote.MastersIngestPlan
import com.taldarix.nightfront.remote.PendingRemoteJob
import com.taldarix.nightfront.remote.PendingRemoteJobStore
import com.taldarix.nightfront.remote.PreparedDispatch
import com.taldarix.nightfront.remote.RemoteHook
import com.taldarix.nightfront.remote.RemoteJobClaims
import com.taldarix.nightfront.remote.RemoteJobClient
import com.taldarix.nightfront.remote.RemoteJobCollector
import com.taldarix.nightfront.remote.RemoteJobCollector.Report as OutcomeReport
import com.taldarix.nightfront.remote.RemoteJobReceipt
import com.taldarix.nightfront.remote.RemotePeerRegistry
import com.taldarix.nightfront.remote.StackIngestPlan
import com.taldarix.nightfront.remote.WaitPolicy
import com.taldarix.nightfront.remote.addresses.HostName
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The shared, observable record of remote-compute job state: the pending jobs awaiting
 * collection, recorded outcome reports, and the outcome sequence.
 */
object RemoteJobCoordinator {
    /**
     * Pause between polling passes in runRefreshLoop; it starts after a pass finishes, so a slow
     * pass pushes the next one later.
     */
    private val retryDelay: Duration = Duration.ofSeconds(60)

    /**
     * When null, every access to store builds a new PendingRemoteJobStore on the default path;
     * nothing in this object assigns it.
     */
    private var storeOverride: PendingRemoteJobStore? = null

    /**
     * Snapshot of the store's jobs, always replaced rather than mutated so Compose observers see
     * the change; assigned by refreshFromStore and collectReports.
     */
    var pendingJobs: List<PendingRemoteJob> by mutableStateOf(emptyList())
        private set
    /**
     * Reason from the last unreadable store read, cleared by the next successful read; pendingJobs
     * keeps its previous value meanwhile.
     */
    var storeError: String? by mutableStateOf(null)
        private set
    /**
     * Latest report per job localId; refreshFromStore drops entries whose job left the store.
     */
    var reports: Map<String, OutcomeReport> by mutableStateOf(emptyMap())
        private set
    /**
     * Final reports and marker failures, capped at the newest 20 by addRecentReport.
     */
    var recentReports: List<OutcomeReport> by mutableStateOf(emptyList())
        private set
    /**
     * Bumped after an outcome ingests results, after each successful abandon, and by nextSequence.
     */
    var sequence: Int by mutableStateOf(0)
        private set
    var collecting: Boolean by mutableStateOf(false)
        private set
    /**
     * Jobs a ticket is following live; collectReports skips them and abandonJob refuses them.
     */
    var followedIds: Set<String> by mutableStateOf(emptySet())
        private set
    private var settingsSource = WaitPolicy.fork()

    /**
     * Taken with tryLock, so an overlapping collectReports call returns null instead of waiting.
     */
    private val collectLock = ReentrantLock()
    /**
     * Guards the read-modify-write of the observable sets and maps and the
     * abandoning/committingJobId handshake; JVM monitors are reentrant, so nested
     * synchronized(lock) calls from recordOutcome do not deadlock.
     */
    private val lock = Any()
    /**
     * Ids currently inside abandonJob; beginCommit and storeOutcome refuse to record them.
     */
    private var abandoning: Set<String> = emptySet()

    // Job whose collected results are being committed right now.
    private var committingJobId: String? = null

    @Volatile
    private var pendingMarks: Map<String, List<RemoteJobClaims.Mark>> = emptyMap()
    /**
     * Ids that retireJob found missing from the store while holding no pending marks.
     */
    var retiredIds: Set<String> by mutableStateOf(emptySet())
        private set

    /**
     * Filters the last snapshot, not a fresh store read.
     */
    fun unfollowedRemote(): List<PendingRemoteJob> = pendingJobs.filter { it.localId !in followedIds }

    val store: PendingRemoteJobStore
        get() = storeOverride ?: PendingRemoteJobStore(PendingRemoteJobStore.defaultPath())

    /**
     * On an unreadable store only storeError changes; pendingJobs and reports keep their previous
     * values.
     */
    fun refreshFromStore() {
        when (val r = store.readJobsResult()) {
            is PendingRemoteJobStore.RemoteJobsResult.Ok -> {
                pendingJobs = r.jobs
                storeError = null
                val live = r.jobs.map { it.localId }.toSet()
                reports = reports.filterKeys { it in live }
            }
            is PendingRemoteJobStore.RemoteJobsResult.Unreadable ->
                storeError = r.reason
        }
    }

    /**
     * Merges marks derived from stored jobs with the in-memory pending marks. A job between its
     * upsert and onStart contributes through both sources.
     */
    fun buildMarkState(): MarkState {
        return when (val r = store.readJobsResult()) {
            is PendingRemoteJobStore.RemoteJobsResult.Unreadable ->
                MarkState.Unreadable(r.reason)
            is PendingRemoteJobStore.RemoteJobsResult.Ok -> {
                val persisted = r.jobs.flatMap { RemoteJobClaims.marksFor(it) }
                MarkState.Known(persisted + pendingMarks.values.flatten())
            }
        }
    }

    /**
     * Does nothing if the store cannot be read or still lists the job. It adds to retiredIds only
     * while no pending marks remain, so callers remove the marks first.
     */
    private fun retireJob(jobId: String) {
        val storeJobs = (store.readJobsResult() as? PendingRemoteJobStore.RemoteJobsResult.Ok)?.jobs ?: return
        if (storeJobs.any { it.localId == jobId }) return
        synchronized(lock) {
            if (jobId !in pendingMarks) {
                retiredIds = retiredIds + jobId
            }
        }
    }

    private fun putPendingMarks(jobId: String, marks: List<RemoteJobClaims.Mark>) {
        synchronized(lock) {
            pendingMarks = pendingMarks + (jobId to marks)
        }
    }

    private fun removePendingMarks(jobId: String) {
        synchronized(lock) {
            pendingMarks = pendingMarks - jobId
        }
    }

    /**
     * Starts a calibrate job whose label is "Calibrate of " plus the subject name; claims come
     * from the plan's rig, project folder and project id.
     */
    fun beginCalibrate(
        peer: RemotePeer,
        subjectName: String,
        plan: CalibrationIngestPlan,
        mode: String,
        projectsDir: Path?,
        workingRoot: Path?,
        markerDir: Path,
    ): RemoteJobTicket {
        return beginJob(
            peer = peer,
            target = subjectName,
            kind = "calibrate",
            label = "Calibrate of $subjectName",
            rigFolderName = plan.rigFolderName,
            projectFolderName = plan.projectFolderName,
            projectId = plan.projectId,
            projectsDir = projectsDir,
            workingRoot = workingRoot,
            markerDir = markerDir,
        ) { jobId, dir, dispatch ->
            newCalibrateJob(peer, subjectName, mode, plan, workingRoot, jobId, dir, dispatch)
        }
    }

    fun beginStack(
        peer: RemotePeer,
        targetName: String,
        plan: StackIngestPlan,
        projectsDir: Path?,
        workingRoot: Path?,
        markerDir: Path,
        facts: AstroBinIngestFacts?,
    ): RemoteJobTicket {
        return beginJob(
            peer = peer,
            target = targetName,
            kind = "stack",
            label = "Stack of $targetName",
            rigFolderName = plan.rigFolderName,
            projectFolderName = plan.projectFolderName,
            projectId = plan.projectId,
            projectsDir = projectsDir,
            workingRoot = workingRoot,
            markerDir = markerDir,
        ) { jobId, dir, dispatch ->
            newStackJob(peer, targetName, plan, workingRoot, facts, jobId, dir, dispatch)
        }
    }

    /**
     * Masters jobs claim only the rig: the project folder name is empty and projectId is null.
     */
    fun beginMasters(
        peer: RemotePeer,
        rigFolderName: String,
        plan: MastersIngestPlan,
        projectsDir: Path?,
        workingRoot: Path?,
        markerDir: Path,
    ): RemoteJobTicket {
        return beginJob(
            peer = peer,
            target = rigFolderName,
            kind = "masters",
            label = "Build masters for $rigFolderName",
            rigFolderName = rigFolderName,
            projectFolderName = "",
            projectId = null,
            projectsDir = projectsDir,
            workingRoot = workingRoot,
            markerDir = markerDir,
        ) { jobId, dir, dispatch ->
            newMastersJob(peer, plan, workingRoot, jobId, dir, dispatch)
        }
    }

    /**
     * Reserves the claim marks under a new id immediately, before anything is dispatched, so a
     * concurrent markRefusalFor sees them. Example: beginStack for target M31 gives the label
     * "Stack of M31" and kind "stack".
     */
    private fun beginJob(
        peer: RemotePeer,
        target: String,
        kind: String,
        label: String,
        rigFolderName: String,
        projectFolderName: String,
        projectId: String?,
        projectsDir: Path?,
        workingRoot: Path?,
        markerDir: Path,
        build: (jobId: String, projectsDir: Path, dispatch: PreparedDispatch) -> PendingRemoteJob,
    ): RemoteJobTicket {
        // This id becomes both the ticket's jobId and, through the builder, the localId of the
        // stored entry.
        val ticketJobId = PendingRemoteJobStore.newId()
        val holder = RemoteJobClaims.Holder(ticketJobId, kind, label, peer.name, null)
        val claims = RemoteJobClaims.claimsFor(kind, rigFolderName, projectFolderName, projectId)
        putPendingMarks(ticketJobId, claims.map { claim -> RemoteJobClaims.Mark(claim, holder) })
        // Wraps build so every entry the ticket creates records markerDir as its markerFolder.
        return RemoteJobTicket(ticketJobId, peer, projectsDir, markerDir) { jobId, dir, dispatch ->
            build(jobId, dir, dispatch).copy(markerFolder = markerDir.toString())
        }
    }

    private fun newCalibrateJob(
        peer: RemotePeer,
        subjectName: String,
        mode: String,
        plan: CalibrationIngestPlan,
        workingRoot: Path?,
        jobId: String,
        projectsDir: Path,
        dispatch: PreparedDispatch,
    ): PendingRemoteJob {
        return PendingRemoteJob.forCalibrate(
            jobId, peer.id, peer.name, subjectName, mode, plan, projectsDir, workingRoot, dispatch)
    }

    private fun newStackJob(
        peer: RemotePeer,
        targetName: String,
        plan: StackIngestPlan,
        workingRoot: Path?,
        facts: AstroBinIngestFacts?,
        jobId: String,
        projectsDir: Path,
        dispatch: PreparedDispatch,
    ): PendingRemoteJob {
        return PendingRemoteJob.forStack(
            jobId, peer.id, peer.name, targetName, plan, projectsDir, workingRoot, dispatch, facts)
    }

    private fun newMastersJob(
        peer: RemotePeer,
        plan: MastersIngestPlan,
        workingRoot: Path?,
        jobId: String,
        projectsDir: Path,
        dispatch: PreparedDispatch,
    ): PendingRemoteJob {
        return PendingRemoteJob.forMasters(jobId, peer.id, peer.name, plan, projectsDir, workingRoot, dispatch)
    }

    /**
     * If the host-name lookup throws, clientHost is null rather than failing the marker write.
     */
    private fun toMarkerJob(job: PendingRemoteJob): RemoteJobMarker.Job =
        RemoteJobMarker.Job(
            localId = job.localId,
            jobId = job.jobId,
            clientHost = runCatching { HostName.hostName }.getOrNull(),
            label = job.describe,
            kind = job.kind,
            peerName = job.peerName,
            dispatchedAt = job.dispatchedAt,
        )

    // Removes the job's marker from its input folders; returns the failure text, if any.
    private fun checkMarker(job: PendingRemoteJob): String? {
        // Stops at the first folder where the marker was removed and skips folders where it is
        // absent. A failure is also added to recentReports before its text is returned.
        for (dir in job.resolveInputPaths()) {
            when (val result = RemoteJobMarker.removeJob(dir, job.localId)) {
                RemoteJobMarker.RemovalResult.Removed -> return null
                RemoteJobMarker.RemovalResult.NotThere -> continue
                is RemoteJobMarker.RemovalResult.Failed -> {
                    val reason = "${job.describe}: ${result.reason}"
                    addRecentReport(OutcomeReport(text = reason, isError = true, true))
                    return reason
                }
            }
        }
        return null
    }

    /**
     * Unfollows and drops pending marks before retireJob, because retireJob skips ids that still
     * hold marks.
     */
    fun forgetJob(jobId: String) {
        setFollowed(jobId, false)
        removePendingMarks(jobId)
        retireJob(jobId)
        refreshFromStore()
    }

    fun hasPendingJob(jobId: String): Boolean =
        store.loadJobs().any { it.localId == jobId }

    /**
     * Returns the value before the increment: with sequence at 4 it returns 4 and leaves 5.
     */
    fun nextSequence(): Int =
        synchronized(lock) {
            val current = sequence
            sequence = current + 1
            current
        }

    private fun setFollowed(jobId: String, followed: Boolean) {
        synchronized(lock) {
            followedIds = if (followed) followedIds + jobId else followedIds - jobId
        }
    }

    private fun putReport(jobId: String, report: OutcomeReport) {
        synchronized(lock) {
            reports = reports + (jobId to report)
        }
    }

    private fun addRecentReport(report: OutcomeReport) {
        synchronized(lock) {
            // With 20 entries already held, adding one drops the oldest.
            recentReports = (recentReports + report).takeLast(20)
        }
    }

    fun clearRecentReports() {
        synchronized(lock) {
            recentReports = emptyList()
        }
    }

    /**
     * Passed to the collector as accept. Under lock it marks the job as committing only if it is
     * not being abandoned and is still stored; abandonJob then refuses it until collectReports
     * clears committingJobId.
     */
    private fun beginCommit(job: PendingRemoteJob): Boolean =
        synchronized(lock) {
            val fresh = job.localId !in abandoning && store.loadJobs().any { it.localId == job.localId }
            if (fresh) committingJobId = job.localId
            fresh
        }

    /**
     * Withdrawn outcomes are never recorded. The return value decides whether collectReports
     * returns the outcome.
     */
    private fun storeOutcome(outcome: RemoteJobCollector.RemoteJobOutcome): Boolean {
        val id = outcome.entry.localId
        if (outcome is RemoteJobCollector.RemoteJobOutcome.Withdrawn) return false
        // If beginCommit already claimed this job, it is recorded without checking again.
        val frameCommit = synchronized(lock) { committingJobId == id }
        if (frameCommit) {
            recordOutcome(outcome)
            return true
        }
        return synchronized(lock) {
            // Otherwise the check and the recording both run under lock, so abandonJob cannot
            // start on this job between them.
            if (id !in abandoning && store.loadJobs().any { it.localId == id }) {
                recordOutcome(outcome)
                true
            } else false
        }
    }

    /**
     * A terminal outcome removes the job from the store. A non-null result from remove is failure
     * text, so the job stays listed with an error report. On success the report goes to
     * recentReports, and the keyed report, marker and claims are cleared before a notification is
     * sent. A non-terminal outcome keeps its report under the job's localId.
     */
    private fun recordOutcome(outcome: RemoteJobCollector.RemoteJobOutcome) {
        val job = outcome.entry
        val report = RemoteJobCollector.describe(outcome)
        if (outcome.isTerminal) {
            val orphan = store.remove(job.localId)
            if (orphan != null) {
                putReport(job.localId, OutcomeReport(text = "${report.text} ($orphan)", isError = true, false))
            } else {
                addRecentReport(report)
                synchronized(lock) { reports = reports - job.localId }
                checkMarker(job)
                retireJob(job.localId)
                NotificationService.dispatch(SessionState.Ended(RunReportFactory.statusOfRemote(outcome, report))) {
                    toNotification(outcome, report, it)
                }
            }
        } else {
            // Saves a server job id learned during collection, but only if the snapshot's entry
            // has none; this includes a job missing from the snapshot.
            if (job.jobId != null) {
                val current = pendingJobs.find { it.localId == job.localId }
                if (current?.jobId == null) {
                    store.update(job.localId) { mergeJob(job, it) }
                }
            }
            putReport(job.localId, report)
        }

        // Only a Finished outcome that ingested stack, calibration or masters results bumps
        // sequence.
        val outcomeIngest = (outcome as? RemoteJobCollector.RemoteJobOutcome.Finished)?.ingestion
        if (outcomeIngest is IngestOutcome.Ingested ||
            outcomeIngest is IngestOutcome.StackIngested ||
            outcomeIngest is IngestOutcome.MastersIngested) {
            synchronized(lock) { sequence++ }
        }
    }

    private fun toNotification(outcome: RemoteJobCollector.RemoteJobOutcome, report: OutcomeReport, status: RunStatus): Notification =
        RunReportFactory.fromRemoteJob(outcome, report)

    /**
     * Keeps the stored entry's fields but takes the collected jobId. serverStartedAt uses the
     * stored value when present and the collected one otherwise.
     */
    private fun mergeJob(expected: PendingRemoteJob, latest: PendingRemoteJob): PendingRemoteJob =
        latest.copy(jobId = expected.jobId, serverStartedAt = latest.serverStartedAt ?: expected.serverStartedAt)

    /**
     * Asks the peer to abandon the server job. Returns NoJobId if the server never acknowledged it
     * and PeerNotConfigured if the lookup returns null or throws. Any exception from the client
     * becomes Unreachable, with its message or else the exception's class name.
     */
    private fun collectOutcome(job: PendingRemoteJob, peerOf: (PendingRemoteJob) -> RemotePeer?): RemoteJobCollector.AbandonReply {
        val serverJobId = job.jobId ?: return RemoteJobCollector.AbandonReply.NoJobId
        val peer = runCatching { peerOf(job) }.getOrNull()
            ?: return RemoteJobCollector.AbandonReply.PeerNotConfigured
        val tracker = runCatching {
            RemoteJobClient(peer.host, peer.port, peer.token, null, RemotePeerRegistry.clientFor(peer.id)).abandonJob(serverJobId)
        }.getOrElse { RemoteJobClient.CancelResult.Unreachable(it.message ?: it::class.simpleName.orEmpty()) }
        return RemoteJobCollector.AbandonReply.Asked(tracker)
    }

    /**
     * Returns null when another pass holds collectLock and an empty list when the store is
     * unreadable. Otherwise each stored job that is not followed is collected once. An exception
     * becomes CannotCollect, so one job cannot stop the loop.
     */
    fun collectReports(
        peerOf: (PendingRemoteJob) -> RemotePeer? = this::peerOf,
        folders: List<Path> = ProcessingSettingsStore.getSearchFolders(),
    ): List<RemoteJobCollector.RemoteJobOutcome>? {
        if (!collectLock.tryLock()) return null
        collecting = true
        try {
            return when (val r = store.readJobsResult()) {
                is PendingRemoteJobStore.RemoteJobsResult.Unreadable -> {
                    storeError = r.reason
                    emptyList()
                }
                is PendingRemoteJobStore.RemoteJobsResult.Ok -> {
                    val jobs = r.jobs
                    pendingJobs = jobs
                    storeError = null
                    val outcomes = ArrayList<RemoteJobCollector.RemoteJobOutcome>()
                    for (job in jobs) {
                        if (job.localId in followedIds) continue
                        val outcome = runCatching {
                            val peer = peerOf(job)
                            val client = peer?.let {
                                RemoteJobClient(it.host, it.port, it.token, null,
                                    RemotePeerRegistry.clientFor(it.id))
                            }
                            RemoteJobCollector.collect(
                                entry = job,
                                client = client,
                                rigTargets = folders,
                                skipRunIds = jobs.filter { it.localId != job.localId }.mapNotNull { it.jobId }.toSet(),
                                policy = settingsSource,
                                accept = this::beginCommit,
                            )
                        }.getOrElse { t ->
                            RemoteJobCollector.RemoteJobOutcome.CannotCollect(
                                job, "collecting it failed unexpectedly (${t.message ?: t::class.simpleName})")
                        }
                        try {
                            if (storeOutcome(outcome)) outcomes.add(outcome)
                        } finally {
                            // Clears the commit claim even if storeOutcome throws, so abandonJob
                            // is not refused afterwards.
                            synchronized(lock) { if (committingJobId == job.localId) committingJobId = null }
                        }
                    }
                    outcomes
                }
            }
        } finally {
            // Runs on every exit, so pendingJobs reflects removals made during the pass.
            refreshFromStore()
            collecting = false
            collectLock.unlock()
        }
    }

    /**
     * Matches the peer id first. The host:port fallback succeeds only when exactly one peer has
     * that address; two peers sharing it give null.
     */
    fun peerOf(job: PendingRemoteJob): RemotePeer? =
        RemotePeerStore.peers.find { p -> p.id == job.peerId }
            ?: RemotePeerStore.peers.filter { "${it.host}:${it.port}" == job.peerAddress }.singleOrNull()

    /**
     * Runs until the calling coroutine is cancelled. Collection runs on the IO dispatcher, and
     * runCatching discards its failures so the loop keeps going.
     */
    suspend fun runRefreshLoop() {
        while (true) {
            withContext(Dispatchers.IO) { runCatching { collectReports() } }
            delay(retryDelay.toMillis())
        }
    }

    /**
     * Returns null for jobs that are followed live or not in the last snapshot.
     */
    fun commandFor(jobId: String, folders: List<Path> = ProcessingSettingsStore.getSearchFolders()): String? {
        val job = unfollowedRemote().find { it.localId == jobId } ?: return null
        return RemoteJobCollector.abandonQuestion(job,
            RemoteJobCollector.pendingFrames(job, folders))
    }

    /**
     * Returns null on success, or text explaining why the job was not abandoned.
     */
    fun abandonJob(
        jobId: String,
        folders: List<Path> = ProcessingSettingsStore.getSearchFolders(),
        peerOf: (PendingRemoteJob) -> RemotePeer? = this::peerOf,
    ): String? {
        if (jobId in followedIds) {
            return "That job is still being followed live — use Cancel instead."
        }
        // The job is looked up, checked against an in-progress commit and added to abandoning in
        // one locked step. The returns inside it leave abandonJob directly, because synchronized
        // takes an inline lambda.
        val job: PendingRemoteJob =
            synchronized(lock) {
                val found = store.loadJobs().find { it.localId == jobId }
                    ?: run {
                        return "That job is no longer waiting — it was collected or abandoned already; " +
                            "its report says what was recorded."
                    }
                if (committingJobId == jobId) {
                    return "That job finished and is being recorded now; its report says what was " +
                        "collected. Abandon it then if still listed."
                }
                if (jobId in abandoning) return "That job is already being abandoned."
                abandoning = abandoning + jobId
                found
            }
        try {
            // Frames are counted before the entry is removed because describeAbandon reports them.
            val frames = RemoteJobCollector.pendingFrames(job, folders)
            val reply = collectOutcome(job, peerOf)
            // A non-null result is failure text: the job stays listed and the text is returned,
            // and the finally block still clears abandoning.
            store.remove(jobId)?.let { text ->
                refreshFromStore(); return text
            }
            addRecentReport(RemoteJobCollector.describeAbandon(job, frames, reply))
            checkMarker(job)
            retireJob(jobId)
            refreshFromStore()
            synchronized(lock) { sequence++ }
            return null
        } finally {
            synchronized(lock) { abandoning = abandoning - jobId }
        }
    }

    fun refusalTextFor(jobId: String, claims: List<RemoteJobClaims.Claim>): String? =
        markRefusalFor(jobId, claims)?.text

    /**
     * An unreadable store always refuses, with no holder id. Otherwise this returns null unless a
     * blocking mark is found and waitMessage produces text for it.
     */
    fun markRefusalFor(jobId: String, claims: List<RemoteJobClaims.Claim>): MarkRefusal? {
        when (val s = buildMarkState()) {
            is MarkState.Unreadable ->
                return MarkRefusal(
                    RemoteJobClaims.unverifiedWaitMessage(jobId, s.reason),
                    holderLocalId = null,
                )
            is MarkState.Known -> {
                val blocking = RemoteJobClaims.findBlockingMark(claims, s.marks)
                    ?: return null
                val text =
                    RemoteJobClaims.waitMessage(jobId, claims, s.marks) ?: return null
                return MarkRefusal(text, holderLocalId = blocking.holder.localId)
            }
        }
    }

    data class MarkRefusal(val text: String, val holderLocalId: String?)

    sealed interface MarkState {
        data class Known(val marks: List<RemoteJobClaims.Mark>) : MarkState
        data class Unreadable(val reason: String) : MarkState
    }

    /**
     * Hook for one dispatch. describe runs before sending, onEvent records the server's receipt,
     * and onStart or onStop end the store entry.
     */
    class RemoteJobTicket(
        val jobId: String,
        private val peer: RemotePeer,
        private val projectsDir: Path?,
        private val markerDir: Path,
        private val builder: (String, Path, PreparedDispatch) -> PendingRemoteJob,
    ) : RemoteHook {
        @Volatile private var submittedJob: PendingRemoteJob? = null
        @Volatile var isFinished: Boolean = false; private set

        /**
         * Returning null lets the dispatch proceed; any text aborts it. The job is marked followed
         * before the upsert so a concurrent collectReports pass skips it. Each failure path undoes
         * the follow, the marks and the store entry.
         */
        override fun describe(dispatch: PreparedDispatch): String? {
            val dir = projectsDir ?: return "This machine has no Projects folder set (App settings › Paths)."
            val entry = builder(jobId, dir, dispatch)
            setFollowed(jobId, true)
            val failure = store.upsert(entry)
            if (failure != null) {
                setFollowed(jobId, false)
                removePendingMarks(jobId)
                retireJob(jobId)
                refreshFromStore()
                return "Not sent to ${peer.name}: $failure Nothing was dispatched."
            }
            // If the marker cannot be written, the entry that was just saved is removed again.
            val markerFailure = RemoteJobMarker.addJob(markerDir, toMarkerJob(entry))
            if (markerFailure != null) {
                store.remove(jobId)
                setFollowed(jobId, false)
                removePendingMarks(jobId)
                retireJob(jobId)
                refreshFromStore()
                return "Not sent to ${peer.name}: $markerFailure Nothing was dispatched."
            }
            submittedJob = entry
            refreshFromStore()
            return null
        }

        /**
         * If saving the receipt fails, an error report is stored, but the marker still gets the
         * server job id.
         */
        override fun onEvent(receipt: RemoteJobReceipt) {
            store.update(jobId) { it.withResult(receipt) }?.also { saveFailure ->
                putReport(
                    jobId,
                    OutcomeReport(
                        text = "$saveFailure The job was sent; NightFront will find it on ${peer.name} by its content.",
                        isError = true,
                        false,
                    ),
                )
            }
            RemoteJobMarker.updateJobId(markerDir, jobId, receipt.jobId)
            refreshFromStore()
        }

        /**
         * If the store entry is removed, the ticket counts as finished and its marker is removed.
         * If removal fails, the entry stays for collectReports to pick up. Pending marks are
         * dropped in both cases.
         */
        override fun onStart() {
            if (store.remove(jobId) == null) {
                isFinished = true
                submittedJob?.let { checkMarker(it) }
            }
            removePendingMarks(jobId)
            retireJob(jobId)
            refreshFromStore()
        }

        /**
         * Server ids of every other stored job; the entry whose localId is this ticket's id is
         * excluded.
         */
        override fun ignoredFields(): Set<String> =
            store.loadJobs().filter { it.localId != jobId }.mapNotNull { it.jobId }.toSet()

        /**
         * Same removal logic as onStart, but pendingMarks is left untouched, so retireJob skips
         * this id while its marks remain.
         */
        override fun onStop() {
            if (store.remove(jobId) == null) {
                isFinished = true
                submittedJob?.let { checkMarker(it) }
            }
            retireJob(jobId)
            refreshFromStore()
        }

        /**
         * A null acceptedAt stays null instead of becoming a string.
         */
        private fun PendingRemoteJob.withResult(receipt: RemoteJobReceipt): PendingRemoteJob =
            copy(
                jobId = receipt.jobId,
                acceptedAt = receipt.acceptedAt?.toString(),
                serverStartedAt = receipt.serverStartedAt,
            )
    }
}
