package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ExcerptNight
import com.taldarix.nightfront.ninalog.LogAnalysisRequest
import com.taldarix.nightfront.ninalog.LogScanProgress
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.NightLogScanner
import com.taldarix.nightfront.ninalog.OverheadLedger2
import com.taldarix.nightfront.ninalog.OverheadScanRequest
import com.taldarix.nightfront.ninalog.OverheadScanResult
import com.taldarix.nightfront.ninalog.OverheadStoreRecorder
import com.taldarix.nightfront.ninalog.OverheadSummary
import com.taldarix.nightfront.ninalog.StoredSettings
import com.taldarix.nightfront.processing.FolderRegistry
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.SubRecordIndex
import java.io.File
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drives the log-analysis and processing flows for the main window.
 *
 * The processed read drops stale results by a `generation` token so a newer
 * order supersedes an older one.
 */
class AnalysisController {
    /** Delay between progress-polling ticks, in milliseconds. */
    private val progressPollIntervalMs = 150L

    /** [CoroutineScope] that owns the background work launched by this controller. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Orders the excerpt nights by their date. */
    private fun sortedNights(nights: List<ExcerptNight>): List<ExcerptNight> =
        nights.sortedBy { it.date }

    /** Runs a log analysis in the background while a child coroutine mirrors its progress.
     *
     * The polling loop writes the scan progress only while [state] is still
     * [readyState]; if the loop ends before the scan finished, the scan is cancelled.
     */
    private fun launchAnalysis(
        request: LogAnalysisRequest,
        progress: LogScanProgress,
        readyState: LogState.Ready,
        analyze: (LogAnalysisRequest, LogScanProgress) -> LogSnapshot,
        produce: () -> AnalysisResult,
        onDone: (LogSnapshot, AnalysisResult) -> Unit,
    ) {
        // Under the SupervisorJob a failure here does not cancel sibling work in the scope; onDone
        // runs on the main dispatcher.
        scope.launch {
            var finished = false
            val progressJob = launch {
                try {
                    while (isActive) {
                        // The identity check stops progress writes once state is replaced, even
                        // though the loop keeps ticking until cancelled.
                        if (state === readyState) setProgress(progress.progress)
                        delay(progressPollIntervalMs)
                    }
                } finally {
                    // Cancels the scan only when analyze never returned, because the outer
                    // coroutine was cancelled or analyze threw; a finished scan is left alone.
                    if (!finished) progress.cancel()
                }
            }
            try {
                val snapshot = withContext(Dispatchers.IO) { analyze(request, progress) }
                // Set before produce runs so that stopping the poller afterwards does not cancel a
                // scan that already completed.
                finished = true
                val result = withContext(Dispatchers.IO) { produce() }
                onDone(snapshot, result)
            } finally {
                // Stops the poller on success and on failure alike; its finally block then decides
                // whether the scan is cancelled.
                progressJob.cancel()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Processed-file read (second pipeline, runs independently of analysis)
    // -------------------------------------------------------------------------

    /** Reads the selected rig's folder off the main thread and publishes the assembled state.
     *
     * A failure becomes a [SessionState.Failed] carrying the exception's message,
     * or its class name when there is none.
     */
    private fun readProcessed(
        readGeneration: Int,
        files: List<RigFolder>,
        group: FolderRegistry.Group,
        index: Int,
        content: Path,
        indexes: Map<RigFolder, ProcessingIndex>,
    ) {
        scope.launch {
            val outcome = runCatching {
                withContext(Dispatchers.IO) {
                    SessionReader.readResult(files, group, index, content) { ev: RigFolder ->
                        SubRecordIndex.readRecord(ev, indexes.getValue(ev))
                    }
                }
            }
            // A newer order arrived while the directory was indexing; drop this
            // stale scan so the newer order's read can take over (see `generation`).
            if (readGeneration != generation) return@launch
            // Falls back to the class name when the message is null, and to fixed text when
            // simpleName is also null, as for anonymous classes.
            val state = outcome.getOrElse { e ->
                SessionState.Failed(e.message
                    ?: e::class.simpleName
                    ?: "the read failed")
            }
            setState(state)
        }
    }

    /** Imports a chosen file, recording the setting changes, and optionally reads its summary.
     *
     * With [withSummary] the ledger summary and its daily values come back;
     * otherwise the result holds `null`.
     */
    private fun importFile(
        file: File,
        before: StoredSettings,
        after: StoredSettings,
        now: Instant?,
        withSummary: Boolean,
        configFile: String,
        onDone: (Result<Pair<OverheadSummary, Map<LocalDate, Double>>?>) -> Unit,
    ) {
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    // Runs on the IO thread before the settings are recorded, and is skipped when
                    // unset.
                    beforeImport?.invoke()
                    // A null now throws here; like any import error it reaches onDone as a failed
                    // Result rather than escaping.
                    OverheadStoreRecorder.recordSettingChanges(file.toPath(), before, after, now!!)
                    if (withSummary) {
                        val summary = OverheadLedger2.readSummary(file.toPath(), configFile)
                        summary to loadDailyValues(file.toPath(), summary)
                    } else {
                        null
                    }
                }
            }
            // Delivered on the main dispatcher, with success or failure carried in the Result.
            onDone(outcome)
        }
    }

    /** Correlates the logged rows with the values now in the session config.
     *
     * The config's current values and switches replace the request's; its moving
     * target names do so only when present.
     */
    private fun sessionConfig(
        request: OverheadScanRequest,
        onDone: (Pair<OverheadScanResult, Map<LocalDate, Double>>) -> Unit,
    ) {
        scope.launch {
            val scanned = withContext(Dispatchers.IO) {
                val session = model.session
                val config = (session as? MainWindowModel.Session.Open)?.config
                val inputs = config?.let { overheadInputs(it) }
                // With no open session both current and switches become null, while the moving
                // target names fall back to the request's.
                val adjusted = request.copy(
                    current = inputs?.current,
                    switches = inputs?.switches,
                    movingTargetNames = config?.let { movingTargetNames(it) } ?: request.movingTargetNames,
                )
                val result = NightLogScanner.scan(adjusted)
                // Daily values come from the adjusted request's config file and the store the scan
                // returned.
                result to loadDailyValues(adjusted.configFile, result.store)
            }
            onDone(scanned)
        }
    }
}
