package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.PixInsightRunner
import com.taldarix.nightfront.processing.RunOutcome
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Collects one remote job: finds the peer's record for a tracked entry,
 * ingests it here, acknowledges it to the peer, and words every outcome
 * (and the abandon flow) for display.
 */
object RemoteJobCollector {

    /**
     * What one collection pass found for a tracked remote job. Exactly one
     * shape per outcome; the caller decides from [isTerminal] whether the job
     * is still tracked.
     */
    sealed interface RemoteJobOutcome {
        /** The entry whose collection this reports — with its job id filled in
         *  when the peer's listing was matched to it. */
        val entry: PendingRemoteJob

        /** True when asking the peer again can no longer change anything. */
        val isTerminal: Boolean

        /** The peer is no longer a configured processing machine. */
        data class PeerNotConfigured(override val entry: PendingRemoteJob) : RemoteJobOutcome {
            /**
             * Stays tracked so the entry can still be collected if the peer is configured again,
             * or be abandoned by hand.
             */
            override val isTerminal get() = false
        }

        /** The peer could not be asked, or has not listed the job yet; [reason]
         *  says why. Nothing was recorded. */
        data class Unreachable(override val entry: PendingRemoteJob, val reason: String) : RemoteJobOutcome {
            override val isTerminal get() = false
        }

        /** The peer still reports the job as running — nothing to record yet. */
        data class StillRunning(override val entry: PendingRemoteJob) : RemoteJobOutcome {
            override val isTerminal get() = false
        }

        /**
         * The entry cannot be collected by this build: an unknown job kind, a
         * missing stacking or masters plan, an unreadable Projects folder,
         * dispatch time or frame path. [reason] names which.
         */
        data class CannotCollect(override val entry: PendingRemoteJob, val reason: String) : RemoteJobOutcome {
            /**
             * Not terminal: the entry stays tracked until it is abandoned.
             */
            override val isTerminal get() = false
        }

        /**
         * The peer no longer knows this job. [alreadyIngested] is the run folder
         * of an earlier collection of the same job, when one is found here.
         */
        data class UnknownToPeer(
            override val entry: PendingRemoteJob,
            val alreadyIngested: Path? = null,
        ) : RemoteJobOutcome {
            /**
             * The only shape that ends tracking without a Finished.
             */
            override val isTerminal get() = true
        }

        /** The job was withdrawn while this collection was in flight; nothing
         *  was recorded. */
        data class Withdrawn(override val entry: PendingRemoteJob) : RemoteJobOutcome {
            override val isTerminal get() = false
        }

        /**
         * The peer's record was read and handed to the ingest. [ingestion] is
         * what the ingest did; [acknowledgement] is the peer's answer when the
         * job was acknowledged, or null when it was not.
         *
         * - [outcome] is the calibration or masters run outcome mapped from the
         *   peer's record (null for stacking jobs).
         * - [stackOutcome] is the stacking job's mapped outcome.
         * - [csvNotes] are the AstroBin CSV notes of a stacking job.
         */
        data class Finished(
            override val entry: PendingRemoteJob,
            val state: String,
            val serverFinishedAt: String?,
            val outcome: RunOutcome?,
            val ingestion: IngestOutcome,
            val acknowledgement: RemoteJobClient.Acknowledgement?,
            val stackOutcome: RunState? = null,
            val csvNotes: List<String> = emptyList(),
        ) : RemoteJobOutcome {
            /** Terminal once the peer dropped its copy or no longer knew the job. */
            override val isTerminal: Boolean
                get() = acknowledgement is RemoteJobClient.Acknowledgement.Done ||
                    acknowledgement is RemoteJobClient.Acknowledgement.UnknownToPeer
        }
    }

    /**
     * One outcome worded for display: [text] names the job and the peer,
     * [isError] marks lines that need attention, and [final] whether the
     * outcome ends tracking.
     */
    data class Report(val text: String, val isError: Boolean, val final: Boolean)

    /**
     * The pattern carries no zone, and an Instant cannot be formatted without one.
     * describeFinished applies withZone on each call.
     */
    private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Collect the remote job behind [entry]. Every server and filesystem
     * failure is one of [RemoteJobOutcome]'s shapes.
     *
     * [skipRunIds] are job ids the peer's listing may not be matched to.
     * [accept] is asked once the peer reports the job finished; a negative
     * answer yields [RemoteJobOutcome.Withdrawn] and nothing is recorded.
     */
    fun collect(
        entry: PendingRemoteJob,
        client: RemoteJobClient?,
        rigTargets: List<Path>,
        skipRunIds: Set<String> = emptySet(),
        policy: WaitPolicy = WaitPolicy.DEFAULT,
        now: Instant = Instant.now(),
        accept: (PendingRemoteJob) -> Boolean = { true },
    ): RemoteJobOutcome {
        // The kind decides which plan is needed, and an unknown kind or a missing plan is reported
        // before the client is looked at. A malformed entry therefore reads as CannotCollect even
        // when its peer is also no longer configured.
        val plan: StackIngestPlan? = when (entry.kind) {
            "calibrate" -> null
            "stack" -> entry.stack ?: return RemoteJobOutcome.CannotCollect(
                entry,
                "its note holds no stacking plan (written by an older NightFront, or rewritten by one)",
            )
            "masters" -> null
            else -> return RemoteJobOutcome.CannotCollect(
                entry,
                "this build cannot collect a \"${entry.kind}\" job",
            )
        }
        val mastersPlan = if (entry.kind == "masters") {
            entry.masters ?: return RemoteJobOutcome.CannotCollect(
                entry,
                "its note holds no masters plan (written by an older NightFront, or rewritten by one)",
            )
        } else {
            null
        }
        if (client == null) {
            return RemoteJobOutcome.PeerNotConfigured(entry)
        }
        val resolved: PendingRemoteJob
        val record: JobRecord
        val knownId = entry.jobId
        if (knownId == null) {
            // No job id yet: match the peer's listing against this entry's
            // submission fingerprint.
            val (records, error) = client.listJobs()
            // A null listing means the peer could not be asked. The client's error text is carried
            // over, with "no answer" used when it has none.
            if (records == null) {
                return RemoteJobOutcome.Unreachable(entry, error ?: "no answer")
            }
            // Takes the first listed job that is not in skipRunIds and whose digest equals the
            // entry's fingerprint. A listed job whose digest throws is skipped rather than failing
            // the whole pass.
            val match = records.firstOrNull { listed ->
                listed.jobId !in skipRunIds &&
                    runCatching { JobDigest.digest2(listed.job) }.getOrNull() == entry.jobFingerprint
            } ?: return if (isStillAwaiting(entry, now)) {
                // Inside the allowance from isStillAwaiting, an unlisted job stays tracked as
                // Unreachable. Past it, the job is reported as UnknownToPeer, which is terminal.
                RemoteJobOutcome.Unreachable(
                    entry,
                    "it has not listed this job yet, and may still be checking its input files",
                )
            } else {
                RemoteJobOutcome.UnknownToPeer(entry)
            }
            // A start time already on the entry wins over the listing's. The job id is filled in
            // here so later passes can use fetchJob instead of matching fingerprints again.
            resolved = entry.copy(
                jobId = match.jobId,
                serverStartedAt = entry.serverStartedAt ?: match.serverStartedAt,
            )
            record = match
        } else {
            record = when (val poll = client.fetchJob(knownId)) {
                is RemoteJobClient.JobLookup.Unreachable -> return RemoteJobOutcome.Unreachable(entry, poll.reason)
                // The peer has forgotten the job id. An earlier run recorded here under the same
                // id is looked up, so describe can tell "already ingested" apart from "lost".
                RemoteJobClient.JobLookup.UnknownToPeer -> return RemoteJobOutcome.UnknownToPeer(
                    entry,
                    RemoteIngest.findRecordedRun(entry.toRigTarget(), knownId, framePaths(entry, rigTargets)),
                )
                is RemoteJobClient.JobLookup.Found -> poll.record
            }
            resolved = entry
        }
        // A running job returns before accept is consulted, so accept is asked only once the peer
        // reports some other state.
        if (record.state == "running") {
            return RemoteJobOutcome.StillRunning(resolved)
        }
        // Runs before any local parsing or ingest. A withdrawn job therefore leaves nothing
        // recorded and is not acknowledged.
        if (!accept(resolved)) {
            return RemoteJobOutcome.Withdrawn(resolved)
        }
        // Parsed only after accept, so an entry with an unreadable Projects folder is still
        // offered to accept first.
        val translation = runCatching {
            ProjectRoot(PathStyle.detect(entry.treeRoot), entry.treeRoot)
        }.getOrNull() ?: return RemoteJobOutcome.CannotCollect(
            resolved,
            "the Projects folder it was sent from (${entry.treeRoot}) cannot be read as a folder on this machine",
        )
        // Required for the receipt and for the waiting allowance. An unreadable value stops the
        // collection instead of guessing a time.
        val dispatchedAt = PendingRemoteJobStore.parseInstant(entry.dispatchedAt)
            ?: return RemoteJobOutcome.CannotCollect(
                resolved,
                "its dispatch time (${entry.dispatchedAt}) is unreadable",
            )
        // Here the peer's start time wins over the entry's, which is the reverse of the order used
        // for resolved. acceptedAt may be null, but dispatchedAt may not.
        val receipt = RemoteJobReceipt(
            jobId = record.jobId,
            peer = entry.peerAddress,
            dispatchedAt = dispatchedAt,
            acceptedAt = PendingRemoteJobStore.parseInstant(entry.acceptedAt),
            serverStartedAt = record.serverStartedAt ?: entry.serverStartedAt,
            serverFinishedAt = record.serverFinishedAt,
            state = record.state,
            serverAppVersion = record.serverAppVersion,
            serverEngineVersion = record.serverEngineVersion,
        )
        // An unreadable working root is quietly dropped to null, while an unreadable frame path
        // below stops the collection.
        val work = entry.workingRoot?.let { runCatching { Path.of(it) }.getOrNull() }
        val frames = runCatching { entry.lights.map { Path.of(it) } }.getOrElse { failure ->
            val message = failure.message ?: failure::class.simpleName
            return RemoteJobOutcome.CannotCollect(
                resolved,
                "one of the frame paths in its note cannot be read as a path on this machine ($message)",
            )
        }

        if (plan != null) {
            val stackOutcome = client.mapWireOutcome(record.outcome, record.state, frames, translation)
            val ingestion = RemoteIngest.ingestStackRun(receipt, stackOutcome, plan, work, rigTargets, policy)
            // CSV notes are built only for a fresh StackIngested result. Every other ingest
            // outcome yields no notes.
            val csvNotes = if (ingestion is IngestOutcome.StackIngested) {
                RemoteIngest.writeStackLog(
                    plan,
                    ingestion.record,
                    ingestion.runDir,
                    entry.peerName,
                    listOf(
                        "Collected after this NightFront was closed or lost contact; " +
                            "${entry.peerName}'s own report lines were not kept.",
                    ),
                    receipt.serverAppVersion,
                    receipt.serverEngineVersion,
                )
                // Without scanned facts, a single explanatory note takes the place of whatever
                // writeAstroBinCsvs would return.
                entry.astrobin?.let { facts ->
                    RemoteIngest.writeAstroBinCsv(facts, ingestion.record, Path.of(plan.destination))
                } ?: listOf(
                    "no AstroBin acquisition CSV: its note holds no scanned headers or filter registry " +
                        "(written by an older NightFront, or rewritten by one)",
                )
            } else {
                emptyList()
            }
            // Acknowledges only once the ingest has settled. Otherwise the peer keeps its copy and
            // acknowledgement stays null, so Finished is not terminal and a later pass retries.
            val acknowledgement = if (ingestion.isSuccess) client.deleteJob(record.jobId) else null
            return RemoteJobOutcome.Finished(
                resolved, record.state, record.serverFinishedAt, null, ingestion, acknowledgement,
                stackOutcome, csvNotes,
            )
        }

        if (mastersPlan != null) {
            val outcome = client.toMastersOutcome(record.outcome, record.state, frames, translation)
            val ingestion = RemoteIngest.ingestMastersRun(receipt, outcome, mastersPlan, work, rigTargets, policy)
            // Same rule as the stacking branch: acknowledge only a settled ingest.
            val acknowledgement = if (ingestion.isSuccess) client.deleteJob(record.jobId) else null
            return RemoteJobOutcome.Finished(
                resolved, record.state, record.serverFinishedAt, outcome, ingestion, acknowledgement,
            )
        }

        // Calibration: a cosmetic record kept on the entry replaces the one in
        // the peer's result.
        val mapped = client.toJobOutcome(record.outcome, record.state, frames, translation)
        // The entry's cosmetic record is applied only to a completed run. A failed mapping is
        // passed on unchanged.
        val outcome = if (mapped is RunOutcome.Completed) {
            entry.cosmetic?.let { cosmetic ->
                mapped.copy(result = mapped.result.copy(cosmetic = cosmetic))
            } ?: mapped
        } else {
            mapped
        }
        val ingestion = RemoteIngest.ingestRun(
            receipt, outcome, entry.toPathMaps(), work, rigTargets, policy,
        )
        // Same rule as the other branches: acknowledge only a settled ingest.
        val acknowledgement = if (ingestion.isSuccess) client.deleteJob(record.jobId) else null
        return RemoteJobOutcome.Finished(
            resolved, record.state, record.serverFinishedAt, outcome, ingestion, acknowledgement,
        )
    }

    /** Word one collection outcome for display. */
    fun describe(outcome: RemoteJobOutcome, zone: ZoneId = ZoneId.systemDefault()): Report {
        val entry = outcome.entry
        val peer = entry.peerName
        val what = entry.describe
        return when (outcome) {
            is RemoteJobOutcome.PeerNotConfigured -> Report(
                "$what was sent to $peer, which is no longer a configured processing " +
                    "machine — use Abandon remote job… to stop waiting for it.",
                isError = true, final = false,
            )
            is RemoteJobOutcome.Unreachable -> Report(
                "$what: waiting for $peer — ${outcome.reason}.",
                isError = false, final = false,
            )
            is RemoteJobOutcome.StillRunning -> Report(
                "$what is still running on $peer.",
                isError = false, final = false,
            )
            is RemoteJobOutcome.Withdrawn -> Report(
                "$what on $peer was abandoned while NightFront was collecting it — " +
                    "nothing was recorded.",
                isError = false, final = false,
            )
            is RemoteJobOutcome.CannotCollect -> Report(
                "$what on $peer cannot be collected: ${outcome.reason}. " +
                    "Use Abandon remote job… to stop waiting for it.",
                isError = true, final = false,
            )
            is RemoteJobOutcome.UnknownToPeer -> {
                val already = outcome.alreadyIngested
                // A run found here means the job's work is not lost, so this is neither an error
                // nor retried. Without one, the report is an error but tracking still ends.
                if (already != null) Report(
                    "$what on $peer was already ingested here (${already.fileName}); " +
                        "$peer no longer holds it.",
                    isError = false, final = true,
                ) else Report(
                    "$what: $peer has no record of this job (reinstalled, a different " +
                        "machine at that address, or its record was lost) — nothing was " +
                        "recorded here, and ${remainingWork(entry)}. NightFront will not ask again.",
                    isError = true, final = true,
                )
            }
            is RemoteJobOutcome.Finished -> describeFinished(outcome, zone)
        }
    }

    private fun describeFinished(finished: RemoteJobOutcome.Finished, zone: ZoneId): Report {
        val entry = finished.entry
        val peer = entry.peerName
        val what = entry.describe
        // An absent or unparseable finish time drops the " at HH:mm" part instead of failing the
        // report.
        val finishedAt = finished.serverFinishedAt
            ?.let { PendingRemoteJobStore.parseInstant(it) }
            ?.let { " at ${timeFormat.withZone(zone).format(it)}" }
            ?: ""
        val state = if (finished.state == "completed") {
            "finished"
        } else {
            "ended \"${finished.state}\""
        }
        // Only a refusal adds text. Done, UnknownToPeer and a null acknowledgement all add
        // nothing.
        val ack = finished.acknowledgement.let {
            if (it is RemoteJobClient.Acknowledgement.Refused) {
                " — but $peer kept its copy of the job (${it.reason}); NightFront will ask again"
            } else {
                ""
            }
        }
        val isStack = entry.kind == "stack"
        val isMasters = entry.kind == "masters"
        // Used only by the NothingToRecord wording below.
        val retry = when {
            isMasters -> "nothing was recorded here, so the next scan for subs " +
                "still offers them for building"
            isStack -> "its ${frameCount(entry.lights.size)} will be offered for stacking again"
            else -> "its ${lightCount(entry.lights.size)} will be offered for calibration again"
        }
        return when (val ingestion = finished.ingestion) {
            is IngestOutcome.Ingested -> {
                val frames = ingestion.result.frames
                val done = frames.count { it.ok }
                // Lights without an ok frame are offered again. For example, 10 lights with 7 ok
                // frames gives "7/10 calibrated; 3 lights will be offered…" and marks the line as
                // an error.
                val left = entry.lights.size - done
                val reason = (finished.outcome as? RunOutcome.Failed)?.reason
                Report(
                    "$what $state on $peer$finishedAt${reason?.let { " ($it)" } ?: ""} — " +
                        "ingested ($done/${entry.lights.size} calibrated)" +
                        (if (left > 0) "; ${lightCount(left)} will be offered for calibration again" else "") +
                        "$ack.",
                    isError = finished.state != "completed" || left > 0 || ack.isNotEmpty(),
                    final = finished.isTerminal,
                )
            }
            is IngestOutcome.StackIngested -> {
                val masters = ingestion.record.masters
                val ok = masters.count { it.ok }
                // A CSV note may already end in a period, so one is added only when missing. This
                // avoids "..".
                val text = "$what $state on $peer$finishedAt — ingested ($ok of ${masters.size} " +
                    "master${if (masters.size == 1) "" else "s"} written)" +
                    (if (ok < masters.size) "; the rest are listed in its stacking log" else "") +
                    finished.csvNotes.joinToString("") { "; $it" } + ack
                Report(
                    if (text.endsWith(".")) text else "$text.",
                    isError = finished.state != "completed" || ok < masters.size || ack.isNotEmpty(),
                    final = finished.isTerminal,
                )
            }
            is IngestOutcome.MastersIngested -> {
                val frames = ingestion.record.frames
                val ok = frames.count { it.ok }
                Report(
                    "$what $state on $peer$finishedAt — ingested ($ok of ${frames.size} " +
                        "master${if (frames.size == 1) "" else "s"} written); their subs were " +
                        "left in place — the next scan for subs lists them as already built for " +
                        "Archive all to file$ack.",
                    isError = finished.state != "completed" || ok < frames.size || ack.isNotEmpty(),
                    final = finished.isTerminal,
                )
            }
            is IngestOutcome.AlreadyIngested -> Report(
                "$what $state on $peer$finishedAt — already ingested here " +
                    "(${ingestion.runDir.fileName})$ack.",
                isError = ack.isNotEmpty(), final = finished.isTerminal,
            )
            is IngestOutcome.NothingToRecord -> Report(
                "$what $state on $peer$finishedAt — nothing to record (${ingestion.reason}); " +
                    "$retry$ack.",
                isError = true, final = finished.isTerminal,
            )
            is IngestOutcome.OutputsNotVisible -> {
                // At most three names are shown. For example, 5 missing files gives "a, b, c, …".
                // A path with no file name, such as a root, is shown whole.
                val shown = ingestion.missing.take(3).joinToString(", ") {
                    it.fileName?.toString() ?: it.toString()
                } + if (ingestion.missing.size > 3) ", …" else ""
                val kind = when {
                    isStack || isMasters -> "master(s)"
                    else -> "calibrated frame(s)"
                }
                // Always non-final, so tracking continues until the outputs become visible.
                Report(
                    "$what $state on $peer$finishedAt, but ${ingestion.missing.size} $kind are " +
                        "still not visible from this machine ($shown) — nothing was recorded yet; " +
                        "NightFront will look again.",
                    isError = true, final = false,
                )
            }
            is IngestOutcome.Failed -> Report(
                "$what $state on $peer$finishedAt, but ${ingestion.reason} — " +
                    "nothing was recorded yet; NightFront will try again.",
                isError = true, final = false,
            )
            is IngestOutcome.NotFinished -> Report(
                "$what is still running on $peer.", isError = false, final = false,
            )
        }
    }

    /**
     * The lights of a calibration entry that no run recorded here calibrated.
     * Stacking and masters entries with a recorded run leave nothing; an entry
     * without a job id or recorded run leaves all its lights.
     */
    fun pendingFrames(entry: PendingRemoteJob, rigTargets: List<Path>): List<String> {
        // Without a job id no recorded run can be looked up, so every light counts as pending.
        val jobId = entry.jobId ?: return entry.lights
        val run = RemoteIngest.findRecordedRun(entry.toRigTarget(), jobId, framePaths(entry, rigTargets))
            ?: return entry.lights
        // A stacking or masters entry with a recorded run has nothing left to offer, whatever that
        // run produced.
        if (entry.kind == "stack" || entry.kind == "masters") {
            return emptyList()
        }
        // When readResult gives null, the done set is empty and every light stays pending.
        val done = PixInsightRunner.readResult(run.resolve("result.json"))
            ?.frames
            ?.filter { it.ok }
            ?.map { it.input }
            ?.toSet()
            ?: emptySet()
        return entry.lights.filterNot { it in done }
    }

    /** True while the peer may still be checking the job's inputs and so not
     *  list it yet: the dispatch time plus the client's allowance for that many
     *  inputs has not passed. */
    fun isStillAwaiting(entry: PendingRemoteJob, now: Instant): Boolean {
        val dispatched = PendingRemoteJobStore.parseInstant(entry.dispatchedAt) ?: return false
        // Falls back to the light count when inputCount is absent. An unparseable dispatch time
        // gives false, so an unlisted job is treated as unknown at once.
        return now.isBefore(dispatched.plusMillis(RemoteJobClient.doubleBackoffMillis(entry.inputCount ?: entry.lights.size)))
    }

    /** The question asked before abandoning a remote job; [remaining] are the
     *  frames that will be offered again. */
    fun abandonQuestion(entry: PendingRemoteJob, remaining: List<String>): String {
        val isStack = entry.kind == "stack"
        val isMasters = entry.kind == "masters"
        // Names at most ten frames. For example, 13 remaining gives ten names followed by ", and 3
        // more".
        val listed = remaining.take(10).joinToString(", ") { fileNameOf(it) } +
            if (remaining.size > 10) ", and ${remaining.size - 10} more" else ""
        // Masters is tested first, so a masters entry gets its own wording even when remaining is
        // empty.
        val consequence = when {
            isMasters ->
                "This build has no record of its own to lose — whatever it wrote (or did not) is already " +
                    "sitting in the rig's library, and the next scan for subs will see it. Any master it " +
                    "half-wrote and never finished may need removing by hand."
            remaining.isEmpty() && isStack ->
                "This job's masters are already recorded here, so nothing will be offered for stacking again."
            remaining.isEmpty() ->
                "Every light of this job is already recorded here, so none will be offered again."
            isStack ->
                "${frameCount(remaining.size).replaceFirstChar { it.uppercase(Locale.ROOT) }} will be offered " +
                    "for stacking again, because nothing on this machine records a master for them: " +
                    "$listed. Any master ${entry.peerName} already wrote stays in the tree unrecorded, " +
                    "and is stacked over."
            else ->
                "${lightCount(remaining.size).replaceFirstChar { it.uppercase(Locale.ROOT) }} will be offered " +
                    "for calibration again, because nothing on this machine records them: $listed. " +
                    "Anything ${entry.peerName} already wrote for them stays in the tree unrecorded, " +
                    "and is calibrated over."
        }
        return "Stop waiting for ${entry.describe} on ${entry.peerName}? NightFront will no longer ask " +
            "${entry.peerName} about it. $consequence ${peerConsequence(entry)} ${AbandonNotes.extraNote(entry)}"
    }

    /** What the peer may still do with an abandoned job. */
    private fun peerConsequence(entry: PendingRemoteJob): String {
        val peer = entry.peerName
        val fate = if (entry.kind == "masters") {
            "whatever it builds still lands in the rig's library"
        } else {
            "anything it writes then is not recorded here either"
        }
        // A job id means the peer confirmed the job and can be asked to stop or drop it. Without
        // one, the peer cannot be addressed.
        return if (entry.jobId != null) {
            "NightFront will also ask $peer to stop the job if it is still running, and to drop its copy. " +
                "If $peer cannot be reached, it may still finish the job — $fate — and it drops its copy " +
                "by itself ${RetentionDefaults.retentionLabel()} after finishing."
        } else {
            "$peer never confirmed receiving this job, so it cannot be told; if it is running it anyway, " +
                "$fate, and it drops the job by itself ${RetentionDefaults.retentionLabel()} after finishing."
        }
    }

    /** Word the result of abandoning a remote job, given the peer's [reply]. */
    fun describeAbandon(entry: PendingRemoteJob, remaining: List<String>, reply: AbandonReply): Report {
        val peer = entry.peerName
        val retention = "it drops the job by itself ${RetentionDefaults.retentionLabel()} after it finishes"
        // Masters output lands in the rig's library regardless, so the "not recorded here" clause
        // is left off for masters.
        val arrival = if (entry.kind == "masters") "" else ", and anything it writes is not recorded here"
        val served = when (reply) {
            is AbandonReply.Asked -> when (val result = reply.result) {
                RemoteJobClient.CancelResult.Dropped -> "$peer dropped its copy."
                RemoteJobClient.CancelResult.Stopping ->
                    "$peer is stopping the job and drops it when it ends."
                RemoteJobClient.CancelResult.UnknownToPeer -> "$peer no longer held it."
                is RemoteJobClient.CancelResult.Refused ->
                    "$peer kept its copy (${result.reason}); $retention$arrival."
                is RemoteJobClient.CancelResult.Unreachable ->
                    "$peer could not be told (${result.reason}) — if it finishes the job anyway, " +
                        "$retention$arrival."
            }
            AbandonReply.NoJobId ->
                "$peer never confirmed this job, so it could not be told; if it runs it anyway, " +
                    "$retention$arrival."
            AbandonReply.PeerNotConfigured ->
                "$peer is no longer a configured processing machine, so it could not be told; " +
                    "$retention$arrival."
        }
        // Only a refusal or a failure to reach the peer marks the abandon as an error. NoJobId and
        // PeerNotConfigured are reported without one.
        val unresolved = reply is AbandonReply.Asked && (
            reply.result is RemoteJobClient.CancelResult.Refused ||
                reply.result is RemoteJobClient.CancelResult.Unreachable
        )
        val work = when {
            entry.kind == "masters" ->
                "whatever it built is already sitting in the library; scan for subs to see it."
            remaining.isEmpty() && entry.kind == "stack" ->
                "its masters were already recorded here."
            remaining.isEmpty() ->
                "every light was already recorded here."
            entry.kind == "stack" -> "${frameCount(remaining.size)} will be offered for stacking again."
            else -> "${lightCount(remaining.size)} will be offered for calibration again."
        }
        // Abandoning always ends tracking, whatever the peer answered.
        return Report(
            "${entry.describe} on $peer abandoned — $work $served",
            isError = unresolved, final = true,
        )
    }

    /** What happens to an entry's frames when the peer has lost the job. */
    private fun remainingWork(entry: PendingRemoteJob): String = when (entry.kind) {
        "stack" -> "its ${frameCount(entry.lights.size)} will be offered for stacking again"
        "masters" ->
            "whatever it built (if anything) is already sitting in the library, or is not — " +
                "the next scan for subs will show which"
        else -> "its ${lightCount(entry.lights.size)} will be offered for calibration again"
    }

    /** The peer's answer when asked to abandon a job. */
    sealed interface AbandonReply {
        /** The peer was asked; [result] is what it said. */
        data class Asked(val result: RemoteJobClient.CancelResult) : AbandonReply
        /** The entry has no job id, so the peer could not be asked. */
        data object NoJobId : AbandonReply
        /** The peer is no longer a configured processing machine. */
        data object PeerNotConfigured : AbandonReply
    }

    /** The entry's working root, when readable, followed by [rigTargets]. */
    private fun framePaths(entry: PendingRemoteJob, rigTargets: List<Path>): List<Path> =
        listOfNotNull(entry.workingRoot?.let { runCatching { Path.of(it) }.getOrNull() }) + rigTargets

    /**
     * For example, 1 gives "1 light" and 3 gives "3 lights". frameCount follows the same rule.
     */
    private fun lightCount(count: Int): String = "$count light" + (if (count == 1) "" else "s")

    private fun frameCount(count: Int): String = "$count frame" + (if (count == 1) "" else "s")

    /** The file name of [path], or [path] itself when it has none or cannot be read. */
    private fun fileNameOf(path: String): String =
        runCatching { Path.of(path).fileName?.toString() }.getOrNull() ?: path
}
