/*
 * Reconciles a peer machine's finished calibration, stacking and masters jobs with this machine's
 * run folders, because the peer names its outputs by its own paths. Each ingest function follows
 * the same path. It returns early unless the receipt is no longer running, the run left a result,
 * and no existing run folder already holds this job. It then waits until every reported output is
 * visible here, rewrites outputs to their local spelling, builds the result and provenance
 * records, writes them into a holding folder and moves that folder to a free run name. The client
 * loops submit, ingest, and delete the job on the peer only after a successful ingest; stack
 * ingest also merges masters into the rig index under that index's lock.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.AstroBinAcquisitionCsv
import com.taldarix.nightfront.processing.CalibratedFormLedger
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectIdentity
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackRunResult
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StackLogContext
import com.taldarix.nightfront.processing.StackLogReport
import com.taldarix.nightfront.processing.Debayering

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Comparator

import kotlinx.serialization.json.Json

/**
 * Turning a peer's answer back into the rig's records.
 *
 * The peer reports its outputs under the *peer's* paths, so its result proves
 * nothing on this machine: every record written here keys on **this
 * machine's** paths. This file reconciles the two.
 */
object RemoteIngest {

    /**
     * Skew is compared with strictly greater than, so a peer exactly 60 seconds off gets no note,
     * while 61 seconds gets one; either way the seconds still go into the provenance.
     */
    private val clockSkewTolerance: Duration = Duration.ofSeconds(60)

    /**
     * Used for every record written into a run folder, so result.json, stack-result.json and
     * remote-job.json are human-readable.
     */
    private val json = Json { prettyPrint = true }

    /**
     * Used only by findRecordedRun when reading remote-job.json back, so a record carrying keys
     * that RemoteRunProvenance does not declare still decodes and still matches its job id.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Called right after the rig index is read, while the index lock is held.
    @Volatile
    private var indexReadHook: (() -> Unit)? = null

    /** What a visibility check resolved each requested path to. */
    private sealed interface VisibilityOutcome {

        /** Every requested path was found; values are the actual files. */
        class AllVisible(
            val actual: Map<Path, Path>,
        ) : VisibilityOutcome {
            /**
             * The overrides compare by the map's contents the way a data class would, so two
             * outcomes that resolved the same paths are equal and hash alike.
             */
            override fun hashCode(): Int = actual.hashCode()

            override fun toString(): String = "AllVisible(actual=${actual})"

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is AllVisible) return false

                if (actual != other.actual) return false

                return true
            }
        }

        /** At least one path was still not found after [waited]. */
        class Missing(
            val missing: List<Path>,
            val waited: Duration,
        ) : VisibilityOutcome {
            /**
             * Combines both fields with the usual factor of 31 so that equal values, as defined by
             * equals below, always hash alike.
             */
            override fun hashCode(): Int {
                var result = missing.hashCode()
                result = 31 * result + waited.hashCode()
                return result
            }

            override fun toString(): String = "Missing(missing=${missing}, waited=${waited})"

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Missing) return false

                if (missing != other.missing) return false
                if (waited != other.waited) return false

                return true
            }
        }
    }

    /**
     * Ingest a peer's calibration run once the receipt says it has finished.
     *
     * Calibrated outputs must be visible on this machine before anything is
     * written; an output found here only under another Unicode normalization
     * of its name is recorded under this machine's spelling.
     */
    @Suppress("TooGenericExceptionCaught")
    fun ingestRun(
        receipt: RemoteJobReceipt,
        outcome: RunOutcome,
        plan: CalibrationIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        waitPolicy: WaitPolicy,
    ): IngestOutcome {
        // A receipt still running yields NotFinished with the peer's state, and nothing is read or
        // written, so the same job can be ingested later.
        if (!receipt.isNotRunning) return IngestOutcome.NotFinished(receipt.state)

        // Completed gives the full result, while Failed and Cancelled give their partial result,
        // which may be null; a null falls to the elvis below and records nothing. A failed run
        // that did record some frames is therefore still ingested.
        val result = when (outcome) {
            is RunOutcome.Completed -> outcome.result
            is RunOutcome.Failed -> outcome.partial
            is RunOutcome.Cancelled -> outcome.partial
            is RunOutcome.NotStarted -> return IngestOutcome.NothingToRecord(outcome.reason)
            is RunOutcome.FinishedUnparsed -> return IngestOutcome.NothingToRecord(
                "the peer's run left no result to read",
            )
        } ?: return IngestOutcome.NothingToRecord(
            "the run ended before it recorded any frame",
        )

        // Re-ingesting a job that is already recorded here is a no-op.
        findRecordedRun(plan.buildEngine(), receipt.jobId, listOfNotNull(runsRoot) + existingDestinations)?.let {
            // Returns the existing folder untouched, so a repeated ingest of the same job id
            // writes no second run folder.
            return IngestOutcome.AlreadyIngested(it)
        }

        val ingestNotes = mutableListOf<String>()

        // A calibrated frame whose reported output this machine cannot use (no
        // path, or a malformed one) is recorded as not calibrated, with the
        // reason, rather than dropping the job.
        val frames = result.frames.map { frame ->
            if (frame.ok && (frame.output.isBlank() || runCatching { Path.of(frame.output) }.isFailure)) {
                // Path.of throws on a string this file system cannot parse, and runCatching turns
                // that into a failure. For example, an ok frame with an output of "" is flipped to
                // not ok here, so it never reaches the visibility wait below.
                ingestNotes += "${fileNameOf(frame.input)}: the peer reported it calibrated but named no output this machine can find — recorded as not calibrated."
                frame.copy(
                    ok = false,
                    error = "reported calibrated by the peer with no usable output path",
                )
            } else {
                frame
            }
        }

        // Every calibrated output must be visible here before anything is written.
        val calibratedPeerPaths = frames
            .filter { it.ok }.map { Path.of(it.output) }
        // Only ok frames are probed, and distinct ensures a shared output is probed once. This
        // call can block for up to waitPolicy.maxWait while polling. An empty list resolves at
        // once to AllVisible with an empty map.
        val files = resolveFolders(
            files = calibratedPeerPaths.distinct(),
            waitPolicy = waitPolicy,
        )
        // Returns before any folder is created, so nothing is left half-written and a later ingest
        // starts clean.
        if (files is VisibilityOutcome.Missing) {
            return IngestOutcome.OutputsNotVisible(files.missing, files.waited)
        }
        // The cast holds because the sealed interface has exactly two cases and Missing has
        // already returned.
        val resolved = (files as VisibilityOutcome.AllVisible).actual
        // Every ok frame was resolved above, so resolved holds its parsed output path. When the
        // on-disk name differs only by Unicode normalization, for example a decomposed accent on
        // disk against a composed one in the report, the frame's output is replaced by the local
        // spelling and a note is added.
        val rehomed = frames.map { frame ->
            if (!frame.ok) {
                frame
            } else {
                val actual = resolved[Path.of(frame.output)]
                if (actual != null && actual.toString() != frame.output) {
                    ingestNotes += "${fileNameOf(frame.output)}: found on this machine as ${actual.fileName} (a different Unicode normalization of the same name)."
                    frame.copy(output = actual.toString())
                } else {
                    frame // exact spelling, or no on-disk counterpart to match
                }
            }
        }
        // Taken after rehoming, so the ledger sees local output spellings; input paths are never
        // rewritten.
        val calibratedFrames = rehomed.filter { it.ok }

        // Each calibrated frame's source takes the plan's debayering, or none.
        val debayering = LinkedHashMap<Path, Debayering>()
        // The LinkedHashMap keeps frame order. A source listed twice simply gets the same value
        // again, and a source the plan does not name is recorded as UNDEBAYERED.
        for (frame in calibratedFrames) {
            val sourcePath = Path.of(frame.input)
            debayering[sourcePath] = plan.wantedForms[sourcePath] ?: Debayering.UNDEBAYERED
        }
        // Limits plan.dateObsMillis to the sources that produced a calibrated frame in this run,
        // so the ledger does not receive entries for frames that failed.
        val calibratedBySource = plan.dateObsMillis.filterKeys { it in debayering.keys }

        // One instant serves as the ledger time, the provenance's recorded time and the last
        // fallback for finishedAt, so all three agree.
        val recordedAt = Instant.now()
        // Clock skew only adds a note; the provenance keeps the seconds.
        val skew = measureClockSkew(receipt)
        if (skew != null && skew.abs() > clockSkewTolerance) {
            ingestNotes += describeClockSkew(receipt.peer, skew)
        }

        // finishedAt comes from the first of three sources that is present: the peer's own result,
        // then the receipt's server finish time, then the local recording instant. The rehomed
        // list includes the not-ok frames as well.
        val recorded = RunResult(
            result.version,
            result.startedAt,
            result.finishedAt
                ?: receipt.serverFinishedAt
                ?: recordedAt.toString(),
            rehomed,
            result.cosmetic,
        )
        // skew?.seconds is null when the peer gave no readable start time. toList stores a copy of
        // the notes gathered so far.
        val provenance = RemoteRunProvenance(
            1,
            receipt.jobId,
            receipt.peer,
            receipt.state,
            receipt.dispatchedAt.toString(),
            receipt.acceptedAt?.toString(),
            receipt.serverStartedAt,
            receipt.serverFinishedAt,
            recordedAt.toString(),
            skew?.seconds,
            ingestNotes.toList(),
        )

        // The run is assembled in a holding folder, then moved to a free run name.
        val liveDestination = ProcessingRunDirs.resolveRunDir(plan.buildEngine(), runsRoot, receipt.dispatchedAt)
        // The holding folder sits two levels above the run folder. For example, a run folder
        // A/B/run with job id "job:1" gives a holding folder A/remote ingest/job_1, inside the
        // same tree the final move targets.
        val remoteFolder = liveDestination.parent.parent
            .resolve("remote ingest")
            .resolve(toSafeFolderName(receipt.jobId))
        // Any exception inside this block, including the ledger error rethrown below, removes the
        // holding folder and turns into Failed. Before the move, nothing is written outside the
        // holding folder.
        val runFolder = try {
            deleteTree(remoteFolder) // replaces a killed earlier attempt
            Files.createDirectories(remoteFolder)
            ProcessingRunDirs.writeRunOwner(remoteFolder, plan.projectFolderName, plan.projectId)
            Files.writeString(
                remoteFolder.resolve("result.json"),
                json.encodeToString(RunResult.serializer(), recorded),
            )
            // writeLedger reports failure as a message rather than throwing. Converting that
            // message to an IOException sends it through the same cleanup path as every other
            // failure.
            val ledgerError = CalibratedFormLedger.writeLedger(
                remoteFolder,
                debayering,
                calibratedBySource,
                plan.masters,
                recordedAt,
                plan.resample,
            )
            if (ledgerError != null) throw IOException(ledgerError)
            // The provenance is written after the result and ledger. A holding folder interrupted
            // earlier therefore lacks the remote-job.json file that findRecordedRun looks for.
            Files.writeString(
                remoteFolder.resolve("remote-job.json"),
                json.encodeToString(RemoteRunProvenance.serializer(), provenance),
            )
            // Yields the folder actually used, which may carry a numeric suffix when the desired
            // name is already taken.
            moveToFreeRunFolder(remoteFolder, liveDestination)
        } catch (e: Exception) {
            deleteTree(remoteFolder)
            // The message names the folder that holds the run folders, not the run folder itself,
            // because the free name was never settled.
            val shown = liveDestination.parent.parent.resolve(liveDestination.parent.fileName)
            return IngestOutcome.Failed(
                "the run could not be recorded under $shown: ${e.message ?: e::class.simpleName}",
            )
        }
        // The holding area goes once it is empty; nothing else in it is touched.
        runCatching { Files.deleteIfExists(remoteFolder.parent) }
        // Notes are returned and not logged here; ingestRunFromPort logs them.
        return IngestOutcome.Ingested(
            runFolder,
            recorded,
            debayering,
            ingestNotes.toList(),
        )
    }

    /**
     * The whole calibration client loop wired to this machine's storage:
     * submit, follow to a terminal state, [ingestRun], and acknowledge only a
     * recorded result.
     */
    fun ingestRunFromPort(
        client: RemoteJobClient,
        request: CalibrateRequest,
        plan: CalibrationIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        onEvent: LogSink,
        isCancelled: () -> Boolean,
        waitPolicy: WaitPolicy,
        sleeper: RemoteHook,
    ): RemoteCalibration {
        // A null receipt means the peer never gave a job, so there is nothing to ingest or
        // acknowledge and both slots are null.
        val calibration = client.calibrateWithHook(request, onEvent, isCancelled, sleeper)
        val receipt = calibration.receipt ?: return RemoteCalibration(
            calibration,
            null,
            null,
        )
        val ingest = ingestRun(
            receipt = receipt,
            outcome = calibration.result.outcome,
            plan = plan,
            runsRoot = runsRoot,
            existingDestinations = existingDestinations,
            waitPolicy = waitPolicy,
        )
        // Only a successful calibration ingest has notes to log here; other outcomes carry none in
        // this loop.
        if (ingest is IngestOutcome.Ingested) {
            ingest.notes.forEach { onEvent.log(it) }
        }
        // Acknowledge only a recorded result.
        val acknowledgement = when {
            // The job is deleted on the peer only after a success. Any other outcome leaves the
            // job on the peer, so its outputs can be ingested again later.
            ingest.isSuccess ->
                client.deleteJob(receipt.jobId)
            else -> null
        }
        // A peer that no longer knows the job is treated like a completed delete, so the hook
        // still fires.
        if (acknowledgement is RemoteJobClient.Acknowledgement.Done ||
            acknowledgement is RemoteJobClient.Acknowledgement.UnknownToPeer
        ) {
            sleeper.onAcknowledged()
        }
        // isCancelled is read once more at the end, so the returned value reflects cancellation
        // requested during ingest.
        return RemoteCalibration(calibration, ingest, acknowledgement, isCancelled())
    }

    /**
     * Ingest a finished peer *stacking* job.
     *
     * Every master is reported under a path on the peer. For each group that
     * returned masters, the plan's group facts are recorded through the
     * stacked-master record; groups the plan does not describe are only noted.
     */
    @Suppress("TooGenericExceptionCaught")
    fun ingestStackRun(
        receipt: RemoteJobReceipt,
        state: RunState,
        plan: StackIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        waitPolicy: WaitPolicy,
    ): IngestOutcome {
        // Same rule as calibration ingest: while the receipt is still running, nothing is read or
        // written.
        if (!receipt.isNotRunning) return IngestOutcome.NotFinished(receipt.state)
        return when (state) {
            is RunState.Ran -> {
                val execution = state.execution
                // Re-ingesting a job that is already recorded here is a no-op.
                findRecordedRun(plan.createRequest, receipt.jobId, listOfNotNull(runsRoot) + existingDestinations)?.let {
                    return IngestOutcome.AlreadyIngested(it)
                }

                val notes = mutableListOf<String>()

                // Every written master must be visible here before anything is written.
                val allReported = execution.groups
                    .flatMap { group -> group.masters.filter { it.ok } }
                    .mapNotNull { runCatching { Path.of(it.output) }.getOrNull() }
                    .distinct()
                // Unlike calibration ingest, an ok master whose output cannot be parsed as a path
                // is left out of the probe here. The rehoming below then marks it not ok.
                when (val files = resolveFolders(allReported, waitPolicy)) {
                    is VisibilityOutcome.Missing ->
                        IngestOutcome.OutputsNotVisible(files.missing, files.waited)
                    is VisibilityOutcome.AllVisible -> {
                        // Re-anchor each master to the spelling that exists here.
                        val resolved = files.actual
                        // Group structure is kept and only each group's masters change, so the
                        // positional matching with plan.groups further down still lines up.
                        val rehomed = execution.groups.map { group ->
                            group.copy(
                                masters = group.masters.map master@{ master ->
                                    if (!master.ok) return@master master
                                    // After AllVisible, every parsed path is in resolved. actual
                                    // is therefore null only when Path.of failed, and such a
                                    // master is recorded as not written.
                                    val path = runCatching { Path.of(master.output) }.getOrNull()
                                    val actual = path?.let { resolved[it] }
                                    when {
                                        actual == null -> master.copy(
                                            ok = false,
                                            error = "the peer reported it written but named no path this machine can find",
                                        )
                                        actual.toString() != master.output -> {
                                            notes += "${actual.fileName}: found on this machine as ${actual.fileName} (a different Unicode normalization of the same name)."
                                            master.copy(output = actual.toString())
                                        }
                                        else -> master
                                    }
                                },
                            )
                        }

                        // One instant again feeds the provenance and the stacked time, and serves
                        // as the finish stamp when the peer gave none.
                        val recordedAt = Instant.now()
                        val skew = measureClockSkew(receipt)
                        if (skew != null && skew.abs() > clockSkewTolerance) {
                            notes += describeClockSkew(receipt.peer, skew)
                        }
                        val stamp = receipt.serverFinishedAt ?: recordedAt.toString()
                        // Flattens every group's stages, masters and verdicts into one record. The
                        // start field is this machine's dispatch time, not a time reported by the
                        // peer.
                        val record = StackRunResult(
                            1,
                            receipt.dispatchedAt.toString(),
                            stamp,
                            rehomed.flatMap { it.stages },
                            rehomed.flatMap { it.masters },
                            rehomed.flatMap { it.verdicts },
                        )
                        val provenance = RemoteRunProvenance(
                            1,
                            receipt.jobId,
                            receipt.peer,
                            receipt.state,
                            receipt.dispatchedAt.toString(),
                            receipt.acceptedAt?.toString(),
                            receipt.serverStartedAt,
                            receipt.serverFinishedAt,
                            recordedAt.toString(),
                            skew?.seconds,
                            notes.toList(),
                        )

                        // Each returned group is recorded through the shared
                        // stacked-master record.
                        val stackedAt = recordedAt.toString()
                        // A LinkedHashSet, so each dateObsMillis value from the recorded groups'
                        // frames is kept once, in the order first seen.
                        val usedGains = LinkedHashSet<Long>()
                        val groupMessages = mutableListOf<StackedMaster>()
                        val projectFolder = Path.of(plan.projectFolder)
                        // Held as a set, so the per-entry check on kept blocks below is a
                        // membership lookup.
                        val warnedReasonIds = plan.currentUnits.toSet()
                        // Groups are paired with the plan by position, and the labels must also
                        // agree. For example, a peer group 2 labelled "Ha" against a plan group 2
                        // labelled "OIII" is only noted and never recorded.
                        rehomed.forEachIndexed { index, group ->
                            if (group.masters.none { it.ok }) return@forEachIndexed
                            val lights = plan.groups.getOrNull(index)
                            if (lights == null || lights.label != group.label) {
                                // The plan does not describe this group; say so
                                // rather than record against a guessed group.
                                notes += "${group.label}: this machine's note of the job does not describe this group, so its masters are not in the project's stacked-master record."
                                return@forEachIndexed
                            }
                            lights.blocks.forEach { block ->
                                block.frames.mapNotNullTo(usedGains) { it.dateObsMillis }
                            }
                            // buildStackedMasters splits its answer three ways: entries to record,
                            // masters it could not tie to a filter block, and blocks kept from
                            // before.
                            val recorded = StackedMasterRecord.buildStackedMasters(
                                lights.blocks,
                                group.masters,
                                group.verdicts,
                                lights.form?.let { Debayering.fromId(it) },
                                plan.drizzle,
                                projectFolder,
                                stackedAt,
                            )
                            groupMessages += recorded.entries
                            recorded.unmatched.forEach { entry ->
                                notes += "${group.label}: the ${entry.filter} master (${entry.output}) could not be matched to its filter block, so it is not in the project's stacked-master record."
                            }
                            // A block this group did not stack keeps its previous
                            // master; only the plan's warned reasons are noted.
                            recorded.kept.forEach { miss ->
                                if (miss.unit in warnedReasonIds) {
                                    // A kept block is noted only when its unit is among the plan's
                                    // warned reasons; other kept blocks pass silently.
                                    notes += "${group.label}: ${miss.describe()} — not stacked this run; its previous master is kept."
                                }
                            }
                        }

                        // The run folder: the same holding folder and free run
                        // name as calibration ingest.
                        val liveDestination = ProcessingRunDirs.resolveRunDir(
                            plan.createRequest,
                            runsRoot,
                            receipt.dispatchedAt,
                        )
                        // The holding folder follows the same layout as calibration ingest, so
                        // both kinds of ingest share one "remote ingest" area.
                        val remoteFolder = liveDestination.parent.parent
                            .resolve("remote ingest")
                            .resolve(toSafeFolderName(receipt.jobId))
                        // Any exception removes the holding folder and returns Failed; the
                        // recordStackIndex message is rethrown so it joins that path.
                        val runFolder = try {
                            deleteTree(remoteFolder) // replaces a killed earlier attempt
                            Files.createDirectories(remoteFolder)
                            ProcessingRunDirs.writeRunOwner(
                                remoteFolder,
                                plan.projectFolderName,
                                plan.projectId,
                            )
                            // The stack record is stored as stack-result.json, not result.json,
                            // next to the same remote-job.json file that findRecordedRun reads.
                            Files.writeString(
                                remoteFolder.resolve("stack-result.json"),
                                json.encodeToString(StackRunResult.serializer(), record),
                            )
                            Files.writeString(
                                remoteFolder.resolve("remote-job.json"),
                                json.encodeToString(RemoteRunProvenance.serializer(), provenance),
                            )
                            // The rig index is touched only when some group actually contributed
                            // values or masters, and it is written before the run folder is moved.
                            if (usedGains.isNotEmpty() || groupMessages.isNotEmpty()) {
                                val failure = recordStackIndex(
                                    plan = plan,
                                    usedGains = usedGains,
                                    groupMessages = groupMessages,
                                    recordedAt = stackedAt,
                                )
                                if (failure != null) throw IOException(failure)
                            }
                            // The returned name may carry a suffix; it is the folder that
                            // StackIngested reports.
                            moveToFreeRunFolder(remoteFolder, liveDestination)
                        } catch (e: Exception) {
                            deleteTree(remoteFolder)
                            val shown = liveDestination.parent.parent.resolve(liveDestination.parent.fileName)
                            return IngestOutcome.Failed(
                                "the run could not be recorded under $shown: ${e.message ?: e::class.simpleName}",
                            )
                        }
                        // deleteIfExists fails on a folder that still has entries, and runCatching
                        // swallows that, so only an empty holding area is removed.
                        runCatching { Files.deleteIfExists(remoteFolder.parent) }
                        // The notes include the skew note, group notes and kept-block notes
                        // gathered above.
                        IngestOutcome.StackIngested(runFolder, record, notes.toList())
                    }
                }
            }
            is RunState.NotStarted -> IngestOutcome.NothingToRecord(state.reason)
            is RunState.Failed -> IngestOutcome.NothingToRecord(state.reason)
        }
    }

    /**
     * The whole stacking client loop wired to this machine's storage: submit,
     * follow to a terminal state, [ingestStackRun], and acknowledge only a
     * recorded result.
     */
    fun ingestStackFromPeer(
        client: RemoteJobClient,
        request: StackRunRequest,
        plan: StackIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        onEvent: LogSink,
        isCancelled: () -> Boolean,
        waitPolicy: WaitPolicy,
        sleeper: RemoteHook,
    ): RemoteStack {
        // The submission result is repackaged as a RemoteStackDispatch, whose receipt and outcome
        // drive everything below.
        val stacking = client.submitJob(request, onEvent, isCancelled, sleeper)
            .let { RemoteStackDispatch(it.state, it.job, it.peerBusy, it.outcomeUnknown) }
        // A null receipt means the peer never gave a job, so the result carries neither an ingest
        // nor an acknowledgement.
        val receipt = stacking.receipt ?: return RemoteStack(
            stacking,
            null,
            null,
        )
        // A still-running receipt, a NotStarted state or a Failed state all return before any file
        // or index write.
        val ingest = ingestStackRun(
            receipt = receipt,
            state = stacking.outcome,
            plan = plan,
            runsRoot = runsRoot,
            existingDestinations = existingDestinations,
            waitPolicy = waitPolicy,
        )
        // Notes are logged only for a successful stack ingest.
        if (ingest is IngestOutcome.StackIngested) {
            ingest.notes.forEach { onEvent.log(it) }
        }
        // The job is acknowledged on the peer only after a recorded result; otherwise it stays
        // there for another attempt.
        val acknowledgement = when {
            ingest.isSuccess -> client.deleteJob(receipt.jobId)
            else -> null // no acknowledgement without a recorded result
        }
        // Done and UnknownToPeer both mean the job is no longer held by the peer, so the hook
        // fires for either.
        if (acknowledgement is RemoteJobClient.Acknowledgement.Done ||
            acknowledgement is RemoteJobClient.Acknowledgement.UnknownToPeer
        ) {
            sleeper.onAcknowledged()
        }
        // Cancellation is sampled once more after ingest and acknowledgement.
        return RemoteStack(stacking, ingest, acknowledgement, isCancelled())
    }

    /**
     * Apply the recorded masters to the rig index under the index lock.
     * The entry is keyed by the plan's project id when it is a valid one,
     * else by its project name. Returns a message on failure, null on success.
     */
    fun recordStackIndex(
        plan: StackIngestPlan,
        usedGains: Set<Long>,
        groupMessages: List<StackedMaster>,
        recordedAt: String,
    ): String? = synchronized(RigIndexStore.lock) {
        // The whole load, merge and save runs inside synchronized on RigIndexStore.lock, so two
        // callers in this process cannot interleave and overwrite each other's merge.
        val rig = RigFolder(Path.of(plan.rigFolder), plan.rigFolderName)
        val loaded = RigIndexStore.load(rig)
        // The hook runs after the load but before the load error is checked, so it sees every
        // read.
        indexReadHook?.invoke()
        // A read error returns before any merge, and the index on disk stays as it was.
        loaded.message?.let {
            return "the rig's index could not be read, so the masters were not recorded in it: $it"
        }
        // An id that fails isValidProjectId is ignored and the folder name is used as the key
        // instead. A valid id is lowercased, so "AB12" and "ab12" key the same entry.
        val projectId = plan.projectId?.takeIf { ProjectIdentity.isValidProjectId(it) }?.lowercase()
        val key = projectId ?: plan.projectFolderName
        val index = loaded.index
        // mergeLights receives the previous entry for the key, which is null the first time a
        // project is recorded.
        val updated = index.copy(
            stackedLights = index.stackedLights + (key to
                StackedMasterRecord.mergeLights(index.stackedLights[key], usedGains, groupMessages, recordedAt)),
        )
        // A project-name mapping is added only when the entry is keyed by an id; a folder-name key
        // needs none.
        val named = if (projectId == null) updated else updated.withProjectNames(mapOf(projectId to plan.projectFolderName))
        // saveIndex reports failure as a message or null, and a message gets a prefix so the
        // caller can tell it apart from a read error.
        return RigIndexStore.saveIndex(rig, named)
            ?.let { "the rig's index could not be written: $it" }
    }

    /**
     * Write the stacking log for an ingested stack run into the plan's log
     * folder. Returns a message on failure, null on success.
     */
    fun writeStackLog(
        plan: StackIngestPlan,
        result: StackRunResult,
        localRecord: Path,
        peerName: String,
        peerNotes: List<String>,
        appVersion: String?,
        qualifier: String?,
    ): String? {
        val logFolder = Path.of(plan.destination)
        // For example, an engine label "E", a qualifier "Q" and a peer "P" give "E Q on P"; with a
        // null qualifier the title is "E on P".
        val title = plan.engineLabel + (qualifier?.let { " $it" } ?: "") + " on " + peerName
        // The peer's app version gets a name prefix, and a null version stays null.
        val context = StackLogContext(
            plan.projectFolderName,
            plan.rigFolderName,
            title,
            null,
            plan.destination,
            localRecord.toString(),
            "Local record folder",
            plan.appVersion,
            appVersion?.let { "NightFront $it" },
            plan.settingsSummary,
            peerNotes,
        )
        // The log file's name is derived from result.startedAt, which for ingested stack runs is
        // this machine's dispatch time.
        val logFile = logFolder.resolve(StackLogReport.fileName(result.startedAt))
        // Creating the folder and writing the file share one runCatching, so either failure
        // becomes the returned message.
        val written = runCatching {
            Files.createDirectories(logFolder)
            Files.writeString(logFile, StackLogReport.render(result, context))
        }
        return written.exceptionOrNull()?.let {
            "the stacking log could not be written to $logFile (${it.message ?: it::class.simpleName})"
        }
    }

    /**
     * Build and write the AstroBin acquisition CSV files for a stack run.
     * Returns one line per file written or failed, then the builder's notes.
     */
    fun writeAstroBinCsv(
        facts: AstroBinIngestFacts,
        result: StackRunResult,
        folder: Path,
    ): List<String> {
        // Each header fact becomes a frame keyed by the same name, so the builder can look frames
        // up by file name.
        val frames = facts.headers.mapValues { (name, fact) -> fact.toFrame(name) }
        // An unknown zone id falls back to this machine's zone.
        val zone = runCatching { ZoneId.of(facts.zoneId) }.getOrElse { ZoneId.systemDefault() }
        val input = AstroBinAcquisitionCsv.Request(
            result,
            frames,
            zone,
            facts.registry,
            facts.fNumber,
            facts.groupStems,
            facts.mosaicName,
            folder,
        )
        // A build failure yields a single message and writes no file.
        val built = runCatching { AstroBinAcquisitionCsv.buildOutput(input) }
        val failure = built.exceptionOrNull()
        if (failure != null) {
            return listOf(
                "the AstroBin acquisition CSV could not be built (${failure.message ?: failure::class.simpleName})",
            )
        }
        val output = built.getOrThrow()
        val messages = mutableListOf<String>()
        // Each file is written on its own, so one failed write does not stop the rest. The
        // messages come in file order, and the builder's notes follow them.
        for (file in output.files) {
            val target = file.folder.resolve(file.fileName)
            val written = runCatching {
                Files.createDirectories(file.folder)
                Files.writeString(target, file.text, Charsets.UTF_8)
            }
            written.exceptionOrNull()?.let {
                messages += "the AstroBin acquisition CSV could not be written to $target (${it.message ?: it::class.simpleName})"
            }
            // Success and failure are exclusive, so each file adds exactly one line.
            if (written.isSuccess) {
                messages += "AstroBin acquisition CSV written: ${target.fileName}"
            }
        }
        // Notes are appended whether or not any file was written.
        messages += output.notes
        return messages
    }

    /**
     * Ingest a finished peer masters job. Only the run result and its
     * provenance are recorded; there is no calibrated-form ledger to write.
     */
    fun ingestMastersRun(
        receipt: RemoteJobReceipt,
        outcome: RunOutcome,
        plan: MastersIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        waitPolicy: WaitPolicy,
    ): IngestOutcome {
        // A masters job follows the same rule: while it is still running, nothing is read or
        // written.
        if (!receipt.isNotRunning) return IngestOutcome.NotFinished(receipt.state)
        val result = when (outcome) {
            is RunOutcome.Completed -> outcome.result
            is RunOutcome.Failed -> outcome.partial
            is RunOutcome.Cancelled -> outcome.partial
            is RunOutcome.NotStarted -> return IngestOutcome.NothingToRecord(outcome.reason)
            is RunOutcome.FinishedUnparsed -> return IngestOutcome.NothingToRecord(
                "the peer's run left no result to read",
            )
        } ?: return IngestOutcome.NothingToRecord("the run ended before it recorded any master")
        // The ingest request is also used below to place the run folder, so the duplicate check
        // and the placement share one layout.
        findRecordedRun(plan.toIngestRequest(), receipt.jobId, listOfNotNull(runsRoot) + existingDestinations)?.let {
            return IngestOutcome.AlreadyIngested(it)
        }
        val notes = mutableListOf<String>()
        val frames = result.frames.map { frame ->
            if (frame.ok && (frame.output.isBlank() || runCatching { Path.of(frame.output) }.isFailure)) {
                // As with calibration, an ok frame with a blank or unparseable output is recorded
                // as not built, and a note says so.
                notes += "${fileNameOf(frame.input)}: the peer reported it built but named no output this machine can find — recorded as not built."
                frame.copy(
                    ok = false,
                    error = "reported built by the peer with no usable output path",
                )
            } else {
                frame
            }
        }
        // Only ok frames are waited for; frames flipped above are left out of the probe.
        val outputs = frames.filter { it.ok }.map { Path.of(it.output) }
        val files = resolveFolders(outputs.distinct(), waitPolicy)
        if (files is VisibilityOutcome.Missing) {
            return IngestOutcome.OutputsNotVisible(files.missing, files.waited)
        }
        // The cast holds because Missing has already returned.
        val resolved = (files as VisibilityOutcome.AllVisible).actual
        // A frame whose path is somehow absent from resolved is kept as it is rather than flipped.
        val rehomed = frames.map { frame ->
            if (!frame.ok) frame
            else resolved[Path.of(frame.output)]?.let { actual ->
                if (actual.toString() != frame.output) {
                    notes += "${fileNameOf(frame.output)}: found on this machine as ${actual.fileName} (a different Unicode normalization of the same name)."
                    frame.copy(output = actual.toString())
                } else frame
            } ?: frame
        }
        val recordedAt = Instant.now()
        val skew = measureClockSkew(receipt)
        if (skew != null && skew.abs() > clockSkewTolerance) {
            notes += describeClockSkew(receipt.peer, skew)
        }
        // This result passes no cosmetic field, unlike calibration ingest.
        val recorded = RunResult(
            result.version,
            result.startedAt,
            result.finishedAt ?: receipt.serverFinishedAt ?: recordedAt.toString(),
            rehomed,
        )
        val provenance = RemoteRunProvenance(
            1,
            receipt.jobId,
            receipt.peer,
            receipt.state,
            receipt.dispatchedAt.toString(),
            receipt.acceptedAt?.toString(),
            receipt.serverStartedAt,
            receipt.serverFinishedAt,
            recordedAt.toString(),
            skew?.seconds,
            notes.toList(),
        )
        val liveDestination = ProcessingRunDirs.resolveRunDir(plan.toIngestRequest(), runsRoot, receipt.dispatchedAt)
        val remoteFolder = liveDestination.parent.parent
            .resolve("remote ingest")
            .resolve(toSafeFolderName(receipt.jobId))
        val runFolder = try {
            deleteTree(remoteFolder)
            Files.createDirectories(remoteFolder)
            // No project owner is written for a masters run, so both owner values are null.
            ProcessingRunDirs.writeRunOwner(remoteFolder, null, null)
            Files.writeString(
                remoteFolder.resolve("result.json"),
                json.encodeToString(RunResult.serializer(), recorded),
            )
            Files.writeString(
                remoteFolder.resolve("remote-job.json"),
                json.encodeToString(RemoteRunProvenance.serializer(), provenance),
            )
            // On failure the holding folder is removed, exactly as for the other two kinds of job.
            moveToFreeRunFolder(remoteFolder, liveDestination)
        } catch (e: Exception) {
            deleteTree(remoteFolder)
            val shown = liveDestination.parent.parent.resolve(liveDestination.parent.fileName)
            return IngestOutcome.Failed(
                "the run could not be recorded under $shown: ${e.message ?: e::class.simpleName}",
            )
        }
        runCatching { Files.deleteIfExists(remoteFolder.parent) }
        // The notes here are the unusable-output, normalization and skew notes.
        return IngestOutcome.MastersIngested(runFolder, recorded, notes.toList())
    }

    /**
     * The masters client loop follows the same submit, ingest and acknowledge-on-success order.
     * Here the sleeper is used only for the acknowledgement hook, not passed to submitJob.
     */
    fun ingestMastersFromPeer(
        client: RemoteJobClient,
        request: MastersRequest,
        plan: MastersIngestPlan,
        runsRoot: Path?,
        existingDestinations: List<Path>,
        onEvent: LogSink,
        isCancelled: () -> Boolean,
        waitPolicy: WaitPolicy,
        sleeper: RemoteHook,
    ): RemoteMasters {
        // The submission result is repackaged as a RemoteMastersDispatch, whose receipt and
        // outcome drive ingest.
        val building = client.submitJob(request, onEvent, isCancelled)
            .let { RemoteMastersDispatch(it.result, it.receipt) }
        // A null receipt means there was no job to ingest or acknowledge.
        val receipt = building.receipt ?: return RemoteMasters(building, null, null)
        val ingest = ingestMastersRun(
            receipt,
            building.outcome,
            plan,
            runsRoot,
            existingDestinations,
            waitPolicy,
        )
        if (ingest is IngestOutcome.MastersIngested) ingest.notes.forEach(onEvent::log)
        // takeIf turns any outcome that is not a success into null, so deleteJob runs only after a
        // recorded result.
        val acknowledgement = ingest.takeIf { it.isSuccess }?.let { client.deleteJob(receipt.jobId) }
        if (acknowledgement is RemoteJobClient.Acknowledgement.Done ||
            acknowledgement is RemoteJobClient.Acknowledgement.UnknownToPeer
        ) {
            sleeper.onAcknowledged()
        }
        return RemoteMasters(building, ingest, acknowledgement, isCancelled())
    }

    // --- seams and helpers -------------------------------------------------

    /** The run folder that already records [jobId], or null when none does. */
    fun findRecordedRun(
        runFolders: RigRunFolders,
        jobId: String,
        existingDestinations: List<Path>,
    ): Path? {
        // Every candidate runs folder is scanned, and each subfolder counts as a possible run. A
        // folder whose subdirectories cannot be listed is skipped.
        for (folder in ProcessingRunDirs.candidateRunDirs(runFolders, existingDestinations)) {
            val recorded = CalibratedFormLedger.listSubdirectories(folder) ?: continue
            for (group in recorded) {
                val recordFile = group.resolve("remote-job.json")
                // A subfolder without remote-job.json was not made by a remote ingest and is
                // skipped.
                if (!Files.exists(recordFile)) continue
                // An unreadable or malformed record decodes to null and never matches, so one
                // damaged folder does not stop the search.
                val record = runCatching {
                    lenientJson.decodeFromString(
                        RemoteRunProvenance.serializer(),
                        Files.readString(recordFile),
                    )
                }.getOrNull()
                // The first folder whose record names this job id is returned.
                if (record?.jobId == jobId) return group
            }
        }
        return null
    }

    /**
     * How far the peer's clock is off: negative when the peer's time reads
     * earlier than the submission, positive when it reads later than the
     * latest local time of the receipt, zero in between; null when the peer
     * gave no readable time.
     */
    fun measureClockSkew(receipt: RemoteJobReceipt): Duration? {
        // Only the peer's start time is used; a missing or unparseable value means no skew is
        // measured.
        val peerTime = receipt.serverStartedAt
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: return null
        val submitted = receipt.dispatchedAt
        // An accepted time earlier than the dispatch is ignored, so the window is never inverted.
        val latest = receipt.acceptedAt?.takeIf { !it.isBefore(submitted) } ?: submitted
        return when {
            // For example, dispatched 10:00:00, accepted 10:00:05 and peer start 09:58:00 give
            // -120 s. A peer start of 10:00:03 gives zero, and 10:03:05 gives +180 s.
            peerTime.isBefore(submitted) -> Duration.between(submitted, peerTime)
            peerTime.isAfter(latest) -> Duration.between(latest, peerTime)
            else -> Duration.ZERO
        }
    }

    fun describeClockSkew(peer: String, skew: Duration): String {
        // Whole seconds are split into hours, minutes and seconds. For example, 3725 s reads "1 h
        // 2 min" with the seconds dropped, 125 s reads "2 min 5 s", and 42 s reads "42 s".
        val seconds = skew.abs().seconds
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        val amount = when {
            hours > 0L -> "$hours h $minutes min"
            minutes > 0L -> "$minutes min $rest s"
            else -> "$rest s"
        }
        // A negative skew reads "behind"; zero or positive reads "ahead of".
        return "$peer's clock is about $amount ${if (skew.isNegative) "behind" else "ahead of"}" +
            " this machine's. The run was recorded under this machine's time, so its order among local runs is right; the peer's own times are kept beside it in remote-job.json."
    }

    /**
     * Probes every pending path, keeps those found, and repeats until none is pending or maxWait
     * has passed. Because the wait is checked after each pass, at least one probe always runs;
     * with maxWait of zero exactly one does.
     */
    private fun resolveFolders(
        files: List<Path>,
        waitPolicy: WaitPolicy,
    ): VisibilityOutcome {
        // Time comes from the policy's clock, and sleeping goes through the policy too.
        val start = waitPolicy.clock()
        val resolved = LinkedHashMap<Path, Path>()
        var pending = files
        while (true) {
            // Re-probe per attempt: a share that appears mid-wait resolves on
            // the next pass.
            val listingCache = HashMap<Path, List<Path>?>()
            // Each pass rebuilds the pending list from the previous one, so a path resolved once
            // is not probed again.
            val nextPending = mutableListOf<Path>()
            for (file in pending) {
                val found = findVisiblePath(file, listingCache)
                if (found != null) {
                    resolved[file] = found
                } else {
                    nextPending.add(file)
                }
            }
            pending = nextPending
            // For example, with a 2 s poll and a 5 s maximum, probes run at 0, 2, 4 and 6 s, and
            // the pass at 6 s returns Missing if anything is still absent.
            val waited = Duration.between(start, waitPolicy.clock())
            when {
                pending.isEmpty() -> return VisibilityOutcome.AllVisible(resolved)
                waited >= waitPolicy.maxWait -> return VisibilityOutcome.Missing(pending, waited)
                else -> waitPolicy.sleep(waitPolicy.pollInterval)
            }
        }
    }

    /**
     * An exact regular file wins at once. Otherwise the parent's entries are compared by NFC form,
     * so names differing only by composed against decomposed accents match.
     */
    private fun findVisiblePath(
        file: Path,
        listingCache: MutableMap<Path, List<Path>?>,
    ): Path? {
        if (Files.isRegularFile(file)) return file
        // A missing or unreadable parent folder reads as "not visible".
        val parent = file.parent ?: return null
        val name = file.fileName ?: return null
        val target = Normalizer.normalize(name.toString(), Normalizer.Form.NFC)
        // The cache is per pass and also keeps a failed listing as null, so a parent that cannot
        // be listed is tried only once per pass.
        val listing = listingCache.getOrPut(parent) {
            runCatching {
                Files.list(parent).use { it.toList() }
            }.getOrNull()
        } ?: return null
        // A folder whose name matches is not accepted; only a regular file is.
        return listing.firstOrNull { entry ->
            Normalizer.normalize(entry.fileName.toString(), Normalizer.Form.NFC) == target &&
                Files.isRegularFile(entry)
        }
    }

    /**
     * Renames the holding folder to the desired name, or to the first free suffixed name from "-2"
     * to "-50", and returns the name used. IOExceptions other than a name clash propagate to the
     * caller.
     */
    @Suppress("ThrowsCount")
    private fun moveToFreeRunFolder(
        source: Path,
        desired: Path,
    ): Path {
        // The move requires the target's parent to exist.
        Files.createDirectories(desired.parent)
        // The desired name first, then "-2", "-3" and so on up to "-50".
        for (n in 1..50) {
            // For example, a desired name "run" is tried as "run", then "run-2", "run-3" and so
            // on.
            val candidate = if (n == 1) desired else desired.resolveSibling("${desired.fileName}-$n")
            if (Files.exists(candidate)) continue
            try {
                try {
                    // An atomic move is tried first; a file system that cannot do one falls back
                    // to a plain move.
                    Files.move(source, candidate, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(source, candidate)
                }
                return candidate
            } catch (e: FileAlreadyExistsException) {
                // Another writer took this name first: try the next suffix.
            }
        }
        // Reached only when all 50 names exist or lose a race, and the caller's catch turns it
        // into Failed.
        throw IOException("every run folder name from ${desired.fileName} to ${desired.fileName}-50 is taken")
    }

    /**
     * Every character other than a letter, digit, hyphen or underscore becomes an underscore, so
     * "a/b:c" becomes "a_b_c". An empty id becomes "job".
     */
    private fun toSafeFolderName(jobId: String): String =
        jobId
            .map { ch -> if (ch.isLetterOrDigit() || ch == '-' || ch == '_') ch else '_' }
            .joinToString("")
            .ifEmpty { "job" }

    /**
     * Falls back to the raw string when it cannot be parsed or has no file name, so a note always
     * names something.
     */
    private fun fileNameOf(path: String): String =
        runCatching { Path.of(path).fileName?.toString() }.getOrNull() ?: path

    /**
     * Removes the whole tree, deepest entries first. Reverse ordering puts children before their
     * parents, so each folder is empty when its turn comes. Each failed delete, and a failed walk,
     * is swallowed, so this never throws.
     */
    private fun deleteTree(root: Path) {
        if (!Files.exists(root)) return
        runCatching {
            Files.walk(root).use { stream ->
                stream.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.delete(it) } }
            }
        }
    }
}
