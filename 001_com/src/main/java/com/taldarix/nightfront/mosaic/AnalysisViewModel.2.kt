package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.ninalog.AnalysisInput
import com.taldarix.nightfront.ninalog.AnalysisSource
import com.taldarix.nightfront.ninalog.CadenceSummary
import com.taldarix.nightfront.ninalog.Chart
import com.taldarix.nightfront.ninalog.DayEntry
import com.taldarix.nightfront.ninalog.EraRecorder
import com.taldarix.nightfront.ninalog.FileIssue
import com.taldarix.nightfront.ninalog.FrameSettings
import com.taldarix.nightfront.ninalog.LogLocator
import com.taldarix.nightfront.ninalog.LogReadProgress
import com.taldarix.nightfront.ninalog.NightLog
import com.taldarix.nightfront.ninalog.NightPlanBuilder
import com.taldarix.nightfront.ninalog.OverheadLogStore
import com.taldarix.nightfront.ninalog.OverheadScanRequest
import com.taldarix.nightfront.ninalog.OverheadScanResult
import com.taldarix.nightfront.ninalog.PlanFileFinder
import com.taldarix.nightfront.ninalog.PlanMatcher
import com.taldarix.nightfront.ninalog.ReportBuilder
import com.taldarix.nightfront.ninalog.RunTotals
import com.taldarix.nightfront.ninalog.SampleScope
import com.taldarix.nightfront.ninalog.StateFormatter
import com.taldarix.nightfront.ninalog.StatusInput
import com.taldarix.nightfront.ninalog.StoredSettings

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The analysis view's state and actions, free of every widget. Background loads run under
 * one mutex; the analysis itself runs as a cancellable job that publishes an [AnalysisState].
 */
internal class AnalysisViewModel(
    private val project: ConfigTargets,
    private val scope: CoroutineScope,
) {

    // ---- Observables ---------------------------------------------------------------

    /** Whether the log folder has at least one log file. */
    var hasLogs by mutableStateOf(false)
        private set

    /** The day entries built from the log folder's files. */
    var dayEntries by mutableStateOf<List<DayEntry>>(emptyList())
        private set

    /** The cadence selection of the candidate filter. */
    var selection by mutableStateOf<FrameSettings>(FrameSettings.DEFAULT_SELECTION)
        private set

    var analyzing by mutableStateOf(false)

    var finished by mutableStateOf(false)

    /** The index of the selected preset cadence. */
    var selectedIndex by mutableStateOf((FrameSettings.DEFAULT_SELECTION as FrameSettings.Selected).index)
        private set

    /** Whether a background reload of the scan result is running. */
    var dirty by mutableStateOf(false)
        private set

    /** The last successful scan's result, `null` before the first one. */
    var result by mutableStateOf<OverheadScanResult?>(null)
        private set

    /** A status message for the navigator, or `null`. */
    var statusMessage by mutableStateOf<String?>(null)
        private set

    /** The night profile presented by the analysis view. */
    var profile by mutableStateOf<NightLog?>(null)
        private set

    /** The per-calendar-date daily means from the sample store, for the trend chart. */
    var dailyValues by mutableStateOf<Map<LocalDate, Double>>(emptyMap())
        private set

    /** The error of the last sample-store edit, `null` after a successful one. */
    var lastSummary by mutableStateOf<String?>(null)
        private set

    // ---- The run's files -----------------------------------------------------------

    var logFiles by mutableStateOf<List<Path>>(emptyList())
        private set
    var planFiles by mutableStateOf<List<Path>>(emptyList())
        private set

    // ---- Progress / result state -------------------------------------------------

    var analysisState: AnalysisState by mutableStateOf(AnalysisState.Ready)
        private set

    /** The running analysis's progress as a fraction. */
    var progress by mutableStateOf(0.0)
        private set

    /** The export name, or `null`. */
    var exportName by mutableStateOf<String?>(null)
        private set

    /** When the last successful analysis finished. */
    var analyzedAt: Instant? by mutableStateOf(null)
        private set

    /** The change summary of the last analysis input, or `null`. */
    var pendingChanges: RunTotals? by mutableStateOf(null)
        private set

    var autoRefresh by mutableStateOf(false)

    /** The view's named toggles; unset ones fall back to the caller's default. */
    private val flags = mutableStateMapOf<String, Boolean>()

    var callback: (() -> Unit)? = null
        private set

    /** The completed analysis's report, or `null`. */
    val report: AnalysisSource?
        get() = (analysisState as? AnalysisState.Done)?.report

    /** The folder state on which the current results were based. */
    private var lastKey: Pair<String, String?>? = null

    /** Serializes every background load. */
    private val mutex = Mutex()

    /** The day entries that match the selection. */
    val filteredEntries: List<DayEntry> get() = CadenceSummary.filteredEntries(selection, dayEntries)

    /** Switches to a preset cadence. */
    fun selectPeriod(index: Int) {
        // Assumes selectPeriod returns a Selected. Any other selection would throw
        // ClassCastException.
        val sel = CadenceSummary.selectPeriod(index) as FrameSettings.Selected
        selection = sel
        selectedIndex = sel.index
    }

    /** Adopts a calendar-picked arbitrary set of nights; false for an empty one. */
    fun selectDates(dates: Set<LocalDate>): Boolean {
        // An empty set leaves the current selection in place.
        val sel = CadenceSummary.selectDates(dates) ?: return false
        selection = sel
        finished = false
        return true
    }

    /** The displayed night view, scoped to the selected entries. */
    val scopedProfile: NightLog?
        get() = profile?.let { CadenceSummary.scoped(it, selectedDates) }

    /** The nightly values scoped to the selected entries, for the trend chart. */
    val selectedDailyValues: Map<LocalDate, Double>
        get() = CadenceSummary.scoped(dailyValues, selectedDates)

    /**
     * A hash set keeps the scoping lookups constant-time per date.
     */
    private val selectedDates: Set<LocalDate>
        get() = filteredEntries.map { it.date }.toHashSet()

    /** The toggle stored under [key], or [default] when it was never set. */
    fun flag(key: String, default: Boolean): Boolean = flags[key] ?: default

    fun setFlag(key: String, value: Boolean) {
        flags[key] = value
    }

    /** Whether the analysis can start: at least one log and a config present. */
    val canExecute: Boolean
        get() = hasLogs && project.file != null

    /** The configuration's log folder, or `null` before it is saved. */
    val logFolderPath: Path?
        get() = project.file?.toPath()?.let(LogLocator::logsFolderFor)

    /**
     * Refreshes the day entries and the readiness flag from disk; drops the loaded results
     * when the configuration changed since they were loaded.
     */
    fun reloadLogs() {
        val directory = logFolderPath
        val logs = directory?.let {
            // An unreadable folder counts as having no logs, so canExecute turns false instead of
            // throwing.
            runCatching { LogLocator.logFilesIn(it) }.getOrDefault(emptyList())
        } ?: emptyList()
        hasLogs = logs.isNotEmpty()
        dayEntries = CadenceSummary.buildDayEntries(logs)
        // Results loaded for another status text or file path no longer match the folder, so they
        // are cleared instead of being shown against it.
        if (lastKey != currentKey()) {
            result = null
            profile = null
            dailyValues = emptyMap()
            lastSummary = null
            statusMessage = null
        }
    }

    /** The folder that holds the configuration file. */
    val parentFolder: Path?
        get() = project.file?.let { it.absoluteFile.parentFile?.toPath() }

    /** The navigator's state word. */
    fun describeState(): String = StateFormatter.describe(StatusInput(
        hasLogs = hasLogs,
        hasFile = project.file != null,
        dirty = dirty,
        result = if (lastKey == currentKey()) result else null,
        statusMessage = statusMessage,
        folder = logFolderPath,
    ))

    /** Reloads the logs and, when the configuration changed, the scan result. */
    fun refreshIfChanged() {
        reloadLogs()
        if (lastKey != currentKey()) applyPendingChanges()
    }

    /**
     * Rescans the configuration in the background; a result for a configuration that
     * changed meanwhile is dropped.
     */
    fun applyPendingChanges() {
        reloadLogs()
        // A rescan already in flight is not doubled. The next refresh picks up a change made
        // meanwhile, because lastKey still differs.
        if (!canExecute || dirty) return
        val request = buildRequest() ?: return
        val stored = currentKey()
        dirty = true
        scope.launch {
            try {
                // The mutex also serializes this scan with store edits and profile reloads, so a
                // reload never reads the store while an edit is writing it.
                val (outcome, daily) = mutex.withLock {
                    withContext(Dispatchers.IO) {
                        val o = OverheadScanner.compute(request)
                        o to computeDailyValues(request.logsFolder, o.store)
                    }
                }
                // A configuration saved elsewhere or renamed during the scan makes this result
                // stale. It is dropped and lastKey keeps its older value.
                if (currentKey() == stored) {
                    result = outcome
                    profile = outcome.store
                    dailyValues = daily
                    statusMessage = null
                    lastKey = stored
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (currentKey() == stored) {
                    // An exception without a message is reported by its class name.
                    statusMessage = e.message ?: e::class.simpleName
                    // The key is stored even on failure, so refreshIfChanged does not rescan the
                    // same failing configuration on every call.
                    lastKey = stored
                }
            } finally {
                // dirty is the one-at-a-time guard checked before launching, so it is cleared on
                // success, failure and cancellation alike.
                dirty = false
            }
        }
    }

    /** Removes every log file of the run. */
    fun clearLogFiles() = replaceLogFiles(emptyList())

    /** Removes every plan file of the run. */
    fun clearPlanFiles() = replacePlanFiles(emptyList())

    /** Installs the selected logs and clears only that run's transient input state. */
    fun replaceLogFiles(files: List<Path>) {
        // While a run is active the input lists are left alone, because the run replaces them when
        // it finishes.
        if (analysisState is AnalysisState.ErrorState) return
        logFiles = files
        pendingChanges = null
        analysisState = AnalysisState.Ready
    }

    /** Installs the selected plans and clears only that run's transient input state. */
    fun replacePlanFiles(files: List<Path>) {
        if (analysisState is AnalysisState.ErrorState) return
        planFiles = files
        pendingChanges = null
        analysisState = AnalysisState.Ready
    }

    fun stageLogFiles(files: List<Path>) {
        replaceLogFiles(FileLists.removedSince(logFiles, files))
    }

    fun stagePlanFiles(files: List<Path>) {
        replacePlanFiles(FileLists.removedSince(planFiles, files))
    }

    /** Analyzes the given log and plan files. */
    fun analyze(
        nightLogs: List<Path> = logFiles,
        planetarium: List<Path> = planFiles,
    ): Job? = analyzeWith(nightLogs, planetarium, ::runAnalysis)

    fun analyzeWith(
        nightLogs: List<Path>,
        planetarium: List<Path>,
        buildAnalysis: (AnalysisInput, LogReadProgress) -> AnalysisSource,
    ): Job? {
        // An empty log list starts nothing and leaves the state untouched.
        if (nightLogs.isEmpty() || analysisState is AnalysisState.ErrorState) return null
        logFiles = nightLogs
        planFiles = planetarium
        return launchAnalysis(buildAnalysis, skipRecheck = false) {
            buildInputs(nightLogs, planetarium)
        }
    }

    /** Analyzes the configuration's whole log folder for the current selection. */
    fun analyzeAll(): Job? = analyzeInputs({ input, progress ->
        runAnalysisOnce(input, progress)
    })

    fun analyzeInputs(
        buildAnalysis: (AnalysisInput, LogReadProgress) -> AnalysisSource,
        folder: FolderInputs? = null,
    ): Job? {
        // Explicit folder inputs take precedence. Without them there is no run when no project
        // file exists or a run is already active.
        val inputs = folder ?: buildFolderInputs() ?: return null
        // Captured now, so changing the selection after starting does not change this run's
        // candidates.
        val sel = selection
        return launchAnalysis(buildAnalysis) { analyzeFolder(inputs, sel) }
    }

    /** The folder inputs of the configuration, null without a project file or during a run. */
    private fun buildFolderInputs(): FolderInputs? {
        val savePath = project.file?.toPath() ?: return null
        if (analysisState is AnalysisState.ErrorState) return null
        return FolderInputs(
            logs = LogLocator.logsFolderFor(savePath),
            plans = parentFolder,
            config = savePath,
            systemId = project.statusText,
        )
    }

    /**
     * The shared shell of an analysis run: the occupancy guard, input building,
     * progress polling and status mapping. With [skipRecheck] the inputs are built
     * off the calling dispatcher.
     */
    private fun launchAnalysis(
        buildAnalysis: (AnalysisInput, LogReadProgress) -> AnalysisSource,
        skipRecheck: Boolean = true,
        producer: () -> AnalysisResult,
    ): Job? {
        if (analysisState is AnalysisState.ErrorState) return null
        val reader = LogReadProgress(0L)
        // The running state doubles as the occupancy guard: while it is set, every entry point
        // that checks for ErrorState returns early. Later steps compare against this exact
        // instance by identity, so a cancel, a reset or a newer run makes this run's output stale.
        val thisRun = AnalysisState.ErrorState(reader)
        // Reset before the launch, so the view shows the new run at once and not the previous
        // run's time or changes.
        progress = 0.0
        analyzedAt = null
        pendingChanges = null
        analysisState = thisRun
        return scope.launch {
            var pollerDone = false
            // Publishes the reader's progress while the run lasts.
            val poller = launch {
                while (isActive && !pollerDone) {
                    delay(120)
                    val p = reader.fractionComplete
                    // Only in-range fractions are published, and only while this run is still
                    // current, so a late tick cannot overwrite a newer run's progress.
                    if (p in 0.0..1.0 && analysisState === thisRun) progress = p
                }
            }
            val outcome = try {
                runCatching {
                    // Without skipRecheck the producer runs on the calling dispatcher. The manual
                    // path only wraps the given lists. The folder path reads the disk on IO
                    // instead.
                    val analysis = if (!skipRecheck) producer() else
                        withContext(Dispatchers.IO) { producer() }
                    // Cancelling or resetting replaces the state while the producer runs. Throwing
                    // here stops the run before it overwrites the file lists. runCatching captures
                    // the exception, and the check after the try discards it, so no Failed state
                    // is shown.
                    if (analysisState !== thisRun) {
                        throw CancellationException("log analysis cancelled")
                    }
                    // The producer's lists replace the current ones, so a folder run shows the
                    // files it actually chose.
                    logFiles = analysis.logFiles
                    planFiles = analysis.planFiles
                    pendingChanges = analysis.changes
                    if (analysis.logFiles.isEmpty()) {
                        // A missing reason falls back to a generic text.
                        Note(analysis.error ?: "There is no log file to read.")
                    } else {
                        // The byte total the reader walks; unreadable files count as empty.
                        reader.setTotalBytes(analysis.logFiles.sumOf {
                            runCatching { Files.size(it) }.getOrDefault(0L)
                        })
                        val input = SessionMapper.buildPlan(
                            settings = project,
                            nightLogs = analysis.logFiles,
                            planetarium = analysis.planFiles,
                            warnings = analysis.warnings,
                        )
                        // The analysis is CPU-bound, so it runs on Default rather than IO.
                        withContext(Dispatchers.Default) {
                            buildAnalysis(input, reader)
                        }
                    }
                }
            } finally {
                // The poller is a child of this launch, so the returned Job would never complete
                // while it loops. Stopping it in finally ends it on every path.
                pollerDone = true
                poller.cancel()
            }
            // runCatching also swallows the scope's own CancellationException, so cancellation has
            // to be checked explicitly before publishing.
            if (!coroutineContext.isActive || analysisState !== thisRun) return@launch
            outcome.fold(
                onSuccess = { built ->
                    when (built) {
                        is AnalysisSource -> {
                            analysisState = AnalysisState.Done(built)
                            // Set only on success, so a failed or cancelled run leaves it null.
                            analyzedAt = Instant.now()
                        }
                        is Note -> analysisState = AnalysisState.Message(built.text)
                    }
                },
                onFailure = {
                    val text = it.message ?: (it::class.simpleName ?: "the analysis failed")
                    analysisState = AnalysisState.Failed(text)
                },
            )
        }
    }

    /** User-requested cancellation; switches to Idle. */
    fun cancelAnalysis() {
        // Only an active run can be cancelled. The reader's cancel stops the read, and replacing
        // the state makes the run discard its outcome.
        val running = analysisState as? AnalysisState.ErrorState ?: return
        running.reader.cancel()
        analysisState = AnalysisState.Idle
    }

    /** Clears inputs, result, state and selection. */
    fun resetAnalysis() {
        (analysisState as? AnalysisState.ErrorState)?.reader?.cancel()
        analysisState = AnalysisState.Ready
        progress = 0.0
        logFiles = emptyList()
        planFiles = emptyList()
        exportName = null
        analyzedAt = null
        pendingChanges = null
        autoRefresh = false
        finished = false
        analyzing = false
        selection = FrameSettings.DEFAULT_SELECTION
        selectedIndex = (FrameSettings.DEFAULT_SELECTION as FrameSettings.Selected).index
    }

    /** Runs a sample-store edit and reloads the profile off the UI thread, discarding a result for a changed configuration. */
    private fun loadProfileAsync(
        savePath: Path,
        onLoaded: (Path) -> Unit,
        onError: (Throwable) -> String,
    ): Job {
        // Both are read before the launch, so the worker uses the configuration as it was when the
        // edit was requested.
        val stored = currentKey()
        val systemId = project.statusText
        return scope.launch {
            mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        // The edit runs on IO inside the mutex and before the store is reloaded,
                        // so the reloaded profile already includes it. A failure in the edit skips
                        // the reload and goes to onError.
                        onLoaded(savePath)
                        val log = OverheadLogStore.loadStore(savePath, systemId)
                        log to computeDailyValues(savePath, log)
                    }
                }
                val thrown = outcome.exceptionOrNull()
                // runCatching catches cancellation too. It is rethrown so a cancelled scope does
                // not report it through onError.
                if (thrown is CancellationException) throw thrown
                // An edit that finished for a configuration that changed meanwhile is still on
                // disk, but its profile is not shown.
                if (currentKey() != stored) return@launch
                outcome.fold(
                    onSuccess = { (p, d) ->
                        profile = p
                        dailyValues = d
                        lastSummary = null
                    },
                    onFailure = { lastSummary = onError(it) },
                )
            }
        }
    }

    /**
     * Results are tied to both the status text and the absolute config path. A change in either
     * counts as a different configuration.
     */
    private fun currentKey(): Pair<String, String?> = project.statusText to project.file?.absolutePath

    /**
     * A failing daily scan leaves the trend chart empty instead of failing the whole load.
     */
    private fun computeDailyValues(savePath: Path, store: NightLog?): Map<LocalDate, Double> =
        runCatching { OverheadLogStore.scanDailyValues(savePath, store) }.getOrDefault(emptyMap())

    /**
     * A blank or unknown zone id falls back to the system zone. Surrounding whitespace is ignored.
     */
    private val zoneId: ZoneId
        get() = runCatching { ZoneId.of(project.timeZone.trim()) }.getOrDefault(ZoneId.systemDefault())

    /** The scan request from the current configuration, or `null` when no configuration file exists yet. */
    private fun buildRequest(): OverheadScanRequest? {
        val file = project.file ?: return null
        val savePath = file.toPath()
        val systemId = project.statusText
        return OverheadScanRequest(
            savePath,
            systemId,
            LogLocator.logsFolderFor(file.toPath()),
            parentFolder,
            project.buildLocation(),
            project.gain,
            zoneId,
            null,
            null,
            SessionMapper.settingsOf(project),
        )
    }

    /** Builds the chart for the selected entries, or `null` without a profile. */
    fun buildChart(): Chart? {
        val source = scopedProfile ?: return null
        return ReportBuilder.buildReport(
            source,
            SessionMapper.toFrameBounds(project),
            selectedDailyValues,
            zoneId,
        )
    }

    /** Records a new era starting at [date] in the sample store. */
    fun recordEvent(date: LocalDate, optionId: String, scope: SampleScope): Boolean {
        val savePath = project.file?.toPath()
        if (!canExecute || savePath == null) return false
        // Captured before the launch, so the edit uses the profile and zone shown when it was
        // requested.
        val source = profile
        val zone = zoneId
        loadProfileAsync(
            savePath,
            { p ->
                // Without a loaded profile the store is read from disk.
                val log = source ?: OverheadLogStore.loadStore(p, project.statusText)
                val when2 = ReportBuilder.toStartInstant(date, log, zone)
                EraRecorder.recordEvent(p, when2, optionId, scope.kinds)
            },
            { "The new era could not be recorded: ${it.message}" },
        )
        return true
    }

    /** Discards the samples from [date]'s night on. */
    fun discardSamplesFrom(date: LocalDate): Boolean {
        val savePath = project.file?.toPath()
        if (!canExecute || savePath == null) return false
        val source = profile
        val zone = zoneId
        loadProfileAsync(
            savePath,
            { p ->
                val log = source ?: OverheadLogStore.loadStore(p, project.statusText)
                val when2 = ReportBuilder.toStartInstant(date, log, zone)
                EraRecorder.recordEvent(p, when2)
            },
            { "The samples could not be discarded: ${it.message}" },
        )
        return true
    }

    /**
     * Records an Apply of [newSnapshot] over [oldSnapshot] in the sample store on the worker
     * and, when a profile is shown, reloads it.
     */
    fun recordApply(newSnapshot: StoredSettings, oldSnapshot: StoredSettings): Job? {
        reloadLogs()
        val savePath = project.file ?: return null
        if (!canExecute) return null
        // The store is reloaded only when a profile is shown, since otherwise nothing displays it.
        val hasReport = profile != null
        val stored = currentKey()
        // Taken at call time, so the recorded Apply time does not include any wait for the mutex.
        val now = Instant.now()
        val systemId = project.statusText
        return scope.launch {
            mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        ApplyRecorder.record(savePath, now, newSnapshot, oldSnapshot)
                        if (hasReport) {
                            val log = OverheadLogStore.loadStore(savePath.toPath(), systemId)
                            log to computeDailyValues(savePath.toPath(), log)
                        } else null
                    }
                }
                val thrown = outcome.exceptionOrNull()
                if (thrown is CancellationException) throw thrown
                if (currentKey() != stored) return@launch
                outcome.onSuccess { refreshed ->
                    refreshed?.let { (log, daily) ->
                        profile = log
                        dailyValues = daily
                    }
                }.onFailure {
                    // The settings were applied whether or not recording succeeds, so the failure
                    // is only reported, not rolled back.
                    statusMessage = "the Apply was made but could not be recorded in the sample store " +
                        "(${it.message})"
                }
            }
        }
    }

    /** Sets the export name. */
    fun renameExport(name: String) {
        exportName = name
    }

    /**
     * The outcome of a run that produced no analysis. It is shown as a Message state rather than a
     * failure.
     */
    private class Note(val text: String)

    data class FolderInputs(
        val logs: Path,
        val plans: Path?,
        val config: Path?,
        val systemId: String?,
    )

    private class AnalysisResult(
        val logFiles: List<Path>,
        val planFiles: List<Path>,
        val warnings: List<FileIssue>,
        val changes: RunTotals?,
        val error: String?,
    )

    private fun runAnalysis(input: AnalysisInput, progress: LogReadProgress): AnalysisSource =
        NightPlanBuilder.build(input, progress)

    private fun runAnalysisOnce(input: AnalysisInput, progress: LogReadProgress): AnalysisSource =
        NightPlanBuilder.build(input, progress)

    private fun buildInputs(logs: List<Path>, plans: List<Path>): AnalysisResult =
        AnalysisResult(logs, plans, emptyList(), RunTotals.Manual, null)

    private fun analyzeFolder(input: FolderInputs, sel: FrameSettings): AnalysisResult {
        /**
         * The folder is listed again rather than reusing dayEntries, so files added since the last
         * reloadLogs are included.
         */
        val candidates = CadenceSummary.filteredEntries(sel, CadenceSummary.buildDayEntries(LogLocator.logFilesIn(input.logs)))
        if (candidates.isEmpty()) {
            // With no candidate night the run ends as a message, not a failure. Empty log lists
            // lead launchAnalysis to a Note.
            return AnalysisResult(emptyList(), emptyList(), emptyList(), null, LogLocator.missingLogsMessage(input.logs))
        }
        /**
         * A store that cannot be loaded yields no configuration warnings instead of failing the
         * run.
         */
        val store = input.config?.let { path -> runCatching { OverheadLogStore.loadStore(path, input.systemId) }.getOrNull() }
        /**
         * A plans folder that is missing or not a directory yields no plan files.
         */
        val plans = input.plans?.takeIf { Files.isDirectory(it) }?.let { PlanFileFinder.collectPlanFiles(listOf(it)) } ?: emptyList()
        val warnings = if (input.config != null && store != null) PlanMatcher.findConfigIssues(input.config, store) else emptyList()
        /**
         * Files are ordered by night. Within a night they keep their DayEntry order.
         */
        val logs = candidates.sortedBy { it.date }.flatMap(DayEntry::files)
        val missing = warnings.count { Files.isRegularFile(it.file) }
        val changes = RunTotals.ChangeSet(
            changedLogs = candidates.map(DayEntry::date),
            changedConfig = sel is FrameSettings.Selected,
            scannedPlans = plans.size,
            errored = missing,
        )
        return AnalysisResult(logs, plans, warnings, changes, null)
    }
}
