package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CosmeticRunRecord
import com.taldarix.nightfront.processing.NightFrontCalibration
import com.taldarix.nightfront.processing.RunOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Runs a calibration deck on another NightFront peer.
 */
class RemoteJobClient {
    /**
     * Builds the coroutine that stages a [RemoteJob.Calibrate] envelope for the peer, waits for
     * its verdict and folds the peer's job record back into the receipt.
     */
    private fun calibrateOnPeer(
        request: CalibrateRequest,
        isCancelled: () -> Boolean,
        journal: ReceiptJournal,
        transport: JobTransport,
    ): suspend CoroutineScope.() -> RemoteDispatch = dispatch@{
        if (request.photometry) {
            // Refused before any folder lookup or verification work.
            return@dispatch errorResult("Calibrate for photometry runs on this machine only.")
        }
        val root = projectsRoot() ?: return@dispatch errorResult(
            "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
                "translated onto ${describeServer()}'s tree.",
        )
        // Cancellation is honoured here only; once the intent is journalled, cancelling goes
        // through awaitJob.
        if (isCancelled()) {
            // Nothing was sent, so there is nothing to receipt.
            return@dispatch RemoteDispatch(
                CalibrateResult(RunOutcome.Cancelled(null), null, null),
                null,
            )
        }

        // Verify the cosmetic choice, with or without a transported defect map.
        val verified = when (val source = request.cosmetic) {
            is CosmeticSource.FromSettings ->
                CalibrationResult.fromSettings(source.settings, request.engine)
            is CosmeticSource.Transported ->
                CalibrationResult.fromSettingsWithFrames(
                    source.settings,
                    source.defects,
                    source.defectMapSha256,
                    request.engine,
                )
        }
        val cosmeticReady = when (verified) {
            is CalibrationResult.Refused -> return@dispatch errorResult(verified.message)
            is CalibrationResult.Ready -> verified
        }

        // A deck the peer could never honour must not be shipped to it.
        NightFrontCalibration.matchMasters(request.jobs, request.masterSelection, jobStore)?.let {
            return@dispatch errorResult(it)
        }

        val localFrames = collectExistingFrames(request.jobs)
        describeProblem(request)?.let { return@dispatch errorResult(it) }

        val run = CalibrationRun(
            jobs = request.jobs,
            inputRoot = placeholderRoot,
            outputRoot = placeholderRoot,
            cosmeticParams = cosmeticReady.cosmetic,
            options = request.options,
        )
        // Each job's output directory is derived from request.outputRoot; a Failure names a path
        // that cannot be translated under root.
        val calibrate = when (val built = RemoteJob.Calibrate.buildCalibrate(
            run,
            request.engine,
            root,
            cosmeticReady.defectMapSha256,
        ) { job: CalibrationJob -> JobPaths.jobDirFor(request.outputRoot, job) }) {
            is Outcome.Failure ->
                return@dispatch errorResult("${built.message} is outside this machine's own Projects tree (App settings › Paths).")
            is Outcome.Success -> built.value
        }
        // Frame indices on the wire are mapped back to localFrames when the outcome is read, so
        // both lists must have the same length and order; a mismatch throws instead of returning
        // an error result.
        check(calibrate.frames.size == localFrames.size) {
            "RemoteJobExecutor counted ${localFrames.size} local light(s) but built " +
                "${calibrate.frames.size} wire frame(s) for the same jobs — the two orderings have " +
                "diverged; refusing rather than mis-map a frame index."
        }

        val encoded = WireJson.json().encodeToJsonElement(RemoteJob.serializer(), calibrate).jsonObject
        // Taken from the encoded envelope rather than the request, so the later comparison checks
        // exactly what went over the wire. When the envelope has no cosmetic settings object this
        // is null and the mismatch check is skipped.
        val sentSettings = (encoded["cosmetic"] as? JsonObject)?.get("settings") as? JsonObject
        val startedAt = clock()
        val cosmeticRecord = CosmeticRunRecord.of(cosmeticReady, request.engine, request.jobs)
        // The same digest goes into the journalled intent and the post, so a receipt can be paired
        // with the intent that preceded it.
        val requestDigest = JobDigest.digest(calibrate)

        // Before anything is staged, the intent is journalled; a refusal ends the dispatch here.
        journal.recordIntent(
            RemoteJobIntent(
                startedAt,
                describeServer(),
                localFrames,
                requestDigest,
                cosmeticRecord,
                calibrate.frames.size,
            ),
        )?.let { return@dispatch errorResult(it) }

        val started = postJob(encoded, calibrate.frames.size, requestDigest, transport, journal)
        // StartUnknown means the peer may or may not hold the job, so no receipt is written and
        // the caller is told through startUnknown rather than an ordinary error.
        val accepted = when (started) {
            is StartResult.StartNotStarted ->
                return@dispatch errorResult(started.reason).copy(peerBusy = started.peerBusy)
            is StartResult.StartUnknown -> return@dispatch RemoteDispatch(
                CalibrateResult(RunOutcome.Failed(started.reason, null, emptyList(), null), null, null),
                null,
                startUnknown = true,
            )
            is StartResult.StartAccepted -> started
        }
        val receipt = receiptFor(accepted, startedAt)
        // Journalled before the settings check, so even a job cancelled for a mismatch leaves a
        // receipt.
        journal.recordReceipt(receipt)

        // The peer would run other cosmetic settings than were sent: cancel the job and say why.
        val executedSettings = accepted.executedSettings
        if (sentSettings != null && executedSettings != null) {
            val mismatches = WireJson.checkAgainst(sentSettings, executedSettings)
            if (mismatches.isNotEmpty()) {
                // A failed cancel is ignored; the status is still fetched, and the receipt keeps
                // its own status if that fetch returns null.
                runCatching { cancelJob(accepted.jobId) }
                val status = fetchStatus(accepted.jobId)
                val refused = CalibrateResult(
                    RunOutcome.Refused(
                        describeServer() +
                            " would run this with different cosmetic-correction settings than sent, so the job was cancelled: " +
                            mismatches.joinToString("; ") { it.describe() },
                    ),
                    null,
                    null,
                )
                return@dispatch RemoteDispatch(refused, receipt.copy(status = status ?: receipt.status))
            }
        }

        // Wait for a verdict and read the master.
        val verdict = awaitJob(accepted.jobId, transport, isCancelled)
        val mapped: CalibrateResult = when (verdict) {
            is JobState.LostContact -> CalibrateResult(
                RunOutcome.Failed(verdict.reason, null, verdict.warnings, null),
                null,
                null,
            )
            is JobState.Terminal -> CalibrateResult(
                readOutcome(
                    wire = verdict.outcome,
                    outputDir = verdict.runDir,
                    localFrames = localFrames,
                    projectRoot = root,
                ),
                null,
                null,
            )
        }

        val status = verdict.status
        // A job still running returns the bare receipt: no job record is fetched and a success is
        // not stamped with the cosmetic record.
        if (status == "running") {
            return@dispatch RemoteDispatch(mapped, receipt)
        }

        // Best effort: without the peer's job record the receipt keeps its own values.
        val jobRecord = runCatching { fetchJobRecord(accepted.jobId) }.getOrNull()
        val outcome = mapped.outcome
        // Only a success carries a result, so only it gets the locally built cosmetic record
        // attached.
        val result = if (outcome is RunOutcome.Succeeded) {
            mapped.copy(outcome = outcome.copy(result = outcome.result.copy(cosmeticRecord = cosmeticRecord)))
        } else {
            mapped
        }
        RemoteDispatch(
            result,
            receipt.copy(
                outputDir = jobRecord?.outputDir ?: receipt.outputDir,
                executedCosmetic = jobRecord?.cosmetic,
                status = status,
                completeness = jobRecord?.completeness ?: receipt.completeness,
                executedPeer = jobRecord?.peer ?: receipt.executedPeer,
            ),
        )
    }
}
