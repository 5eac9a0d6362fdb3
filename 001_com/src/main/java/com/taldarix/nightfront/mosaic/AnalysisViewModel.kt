/*
 * Runs log analysis, settings saves, log loads and overhead scans in coroutines on the given
 * scope, and publishes the results as Compose state. The file and scan work runs on
 * Dispatchers.Default, and the state properties are assigned back in the launching context. An
 * analysis run marks itself by storing its ErrorState instance in analysisState, mirrors progress
 * while that instance stays current, and ends in Ready or Idle. Failures reach the caller through
 * onError, and onError("") clears an earlier message.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.ninalog.AnalysisInput
import com.taldarix.nightfront.ninalog.AnalysisSource
import com.taldarix.nightfront.ninalog.EraRecorder
import com.taldarix.nightfront.ninalog.LogReadProgress
import com.taldarix.nightfront.ninalog.NightLog
import com.taldarix.nightfront.ninalog.OverheadLogStore
import com.taldarix.nightfront.ninalog.OverheadScanRequest
import com.taldarix.nightfront.ninalog.OverheadScanResult
import com.taldarix.nightfront.ninalog.OverheadScanner
import com.taldarix.nightfront.ninalog.StoredSettings
import java.io.File
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnalysisViewModel(
    private val coroutineScope: CoroutineScope,
    private val appState: AppState,
    private val onPath: (Path) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Besides holding the result, this value marks the current run: a poller compares it by
     * identity against its own ErrorState instance.
     */
    var analysisState: AnalysisStatus by mutableStateOf(AnalysisStatus.Idle)
    var dailyValues: Map<LocalDate, Double> by mutableStateOf(emptyMap())
    var nightLog: NightLog? by mutableStateOf(null)
    var scanResult: OverheadScanResult? by mutableStateOf(null)
    /**
     * Written only by the poller, and reset to 0.0 when a run starts.
     */
    private var analysisProgressValue by mutableStateOf(0.0)

    // Invoked on the worker thread right before a log is written or read.
    var beforeWork: (() -> Unit)? = null

    private fun startAnalysis(
        errorState: AnalysisStatus.ErrorState,
        progress: LogReadProgress,
        compute: (AnalysisInput, LogReadProgress) -> AnalysisSource,
        input: AnalysisInput,
        load: () -> LoadedLog,
    ) {
        // This exact instance becomes the run's marker, so a later start replaces it and the older
        // poller stops copying progress.
        analysisState = errorState
        analysisProgressValue = 0.0
        onError("")

        coroutineScope.launch {
            // Set only after both compute and load have returned, so the poller's finally can tell
            // a completed run from a failed or cancelled one.
            var finished = false
            // Mirror the background progress while this run is still the current one;
            // an unfinished run is cancelled when the poller stops.
            val poller = launch {
                try {
                    while (isActive) {
                        // A reference comparison rather than equals, so an equal ErrorState from
                        // another run does not count as current.
                        if (analysisState === errorState) {
                            analysisProgressValue = progress.progress
                        }
                        // Polling every 150 ms gives about six or seven progress updates per
                        // second.
                        delay(150)
                    }
                } finally {
                    // If compute or load threw, or the coroutine was cancelled, finished is still
                    // false and the background read is told to stop.
                    if (!finished) progress.cancel()
                }
            }
            try {
                // compute and load run one after the other, so load starts only once compute has
                // returned.
                val source = withContext(Dispatchers.Default) { compute(input, progress) }
                val loaded = withContext(Dispatchers.Default) { load() }
                finished = true
                // Each successful run gets a new PlotCache.
                analysisState = AnalysisStatus.Ready(
                    source = source,
                    loaded = loaded,
                    plotCache = PlotCache(),
                )
                onPath(source.path)
                onError("")
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported through onError and analysisState
                // is not reset to Idle.
                throw e
            } catch (e: Exception) {
                // When the exception has no message, this fixed text is shown.
                onError(e.message ?: "analysis failed")
                analysisState = AnalysisStatus.Idle
            } finally {
                // Runs on every exit path, which in turn runs the poller's finally block.
                poller.cancel()
            }
        }
    }

    fun enqueue(
        input: AnalysisInput,
        progress: LogReadProgress,
        compute: (AnalysisInput, LogReadProgress) -> AnalysisSource,
        load: () -> LoadedLog,
        errorState: () -> AnalysisStatus.ErrorState,
    ) {
        // The factory is called once here, and the instance it returns is the one this run tracks.
        startAnalysis(
            errorState = errorState(),
            progress = progress,
            compute = compute,
            input = input,
            load = load,
        )
    }

    /**
     * Records the settings change into [file] and, if [reload] is set,
     * reads the log back together with its per-day values.
     */
    fun saveSettings(
        file: File,
        previous: StoredSettings,
        current: StoredSettings,
        savedAt: Instant?,
        reload: Boolean,
        label: String,
    ) {
        coroutineScope.launch {
            val result = withContext(Dispatchers.Default) {
                runCatching {
                    beforeWork?.invoke()
                    // A null savedAt throws at this point, and runCatching carries that failure to
                    // onFailure.
                    EraRecorder.record(file.toPath(), previous, current, savedAt!!)
                    if (reload) {
                        val log = OverheadLogStore.loadStore(file.toPath(), label)
                        log to dailyValuesFor(file.toPath(), log)
                    } else {
                        null
                    }
                }
            }
            result
                .onSuccess { loaded ->
                    if (loaded != null) {
                        // When reload is false, loaded is null and the current log and daily
                        // values stay as they are.
                        nightLog = loaded.first
                        dailyValues = loaded.second
                    }
                }
                .onFailure { e -> onError(e.message.orEmpty()) }
        }
    }

    /**
     * Runs an overhead scan for [request], taking the overrides from the
     * active session's config when there is one.
     */
    fun startProject(request: OverheadScanRequest) {
        coroutineScope.launch {
            val (result, daily) = withContext(Dispatchers.Default) {
                val session = appState.session
                // Overrides exist only for an Active session with a non-null config; otherwise the
                // copy sets both to null.
                val overrides = (session as? SessionState.Active)?.config?.let { overridesFor(it) }
                val scanRequest = request.copy(
                    primaryOverride = overrides?.primary,
                    secondaryOverride = overrides?.secondary,
                )
                // No runCatching wraps the scan, so an exception here propagates out of the
                // launched coroutine.
                val scanned = OverheadScanner.scan(scanRequest)
                scanned to dailyValuesFor(scanRequest.path, scanned.log)
            }
            scanResult = result
            dailyValues = daily
        }
    }

    /**
     * Loads the log at [path] after handing the path to [prepare].
     */
    fun loadLog(prepare: (Path) -> Unit, path: Path, label: String) {
        coroutineScope.launch {
            val result = withContext(Dispatchers.Default) {
                runCatching {
                    beforeWork?.invoke()
                    // prepare runs on the worker thread before the store is loaded.
                    prepare(path)
                    val log = OverheadLogStore.loadStore(path, label)
                    log to dailyValuesFor(path, log)
                }
            }
            result
                .onSuccess { (log, daily) ->
                    nightLog = log
                    dailyValues = daily
                }
                .onFailure { e -> onError(e.message.orEmpty()) }
        }
    }

    /**
     * The entries are sorted by date, and associate keeps that order, so the map iterates oldest
     * day first. When two entries share a date, the later one wins, for example 1.0 then 2.0 for
     * one day leaves 2.0.
     */
    private fun dailyValuesFor(path: Path, log: NightLog): Map<LocalDate, Double> =
        log.dayEntries(path)
            .sortedBy { it.date }
            .associate { it.date to it.value }
}
