/*
 * Holds the Compose-observable state behind a night-log analysis screen and runs three kinds of
 * background work on the given scope: an overhead scan of the open config's logs (reloadAnalysis),
 * a log analysis of chosen files or of the config's log folder (launchAnalysis, reached through
 * analyzeFiles and analyzeWith), and a pass over the rig folders of the processing destination
 * (analyzeProjects). Results are written back only while the folder key (system id plus config
 * path) still equals the key captured at launch, so switching configs mid-run drops stale output.
 * The overhead scan and the store edits (editStore, recordApply) share one Mutex, so they never
 * touch the store at the same time. While state is a ReadyState, file-list updates and new
 * analyses are refused until the run ends or cancelAnalysis or resetAll replaces it.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.ninalog.ExcerptNight
import com.taldarix.nightfront.ninalog.KeptPlanFile
import com.taldarix.nightfront.ninalog.KeptPlanLoader
import com.taldarix.nightfront.ninalog.KindFilter
import com.taldarix.nightfront.ninalog.LogAnalysisRequest
import com.taldarix.nightfront.ninalog.LogScanProgress
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.NightChoice
import com.taldarix.nightfront.ninalog.NightLogLocator
import com.taldarix.nightfront.ninalog.NightLogReport
import com.taldarix.nightfront.ninalog.NightLogs
import com.taldarix.nightfront.ninalog.NightReportBuilder
import com.taldarix.nightfront.ninalog.NightSelection
import com.taldarix.nightfront.ninalog.NinaLogState
import com.taldarix.nightfront.ninalog.OverheadInsightsView
import com.taldarix.nightfront.ninalog.OverheadLedger2
import com.taldarix.nightfront.ninalog.OverheadScanRequest
import com.taldarix.nightfront.ninalog.OverheadScanResult
import com.taldarix.nightfront.ninalog.NightLogScanner
import com.taldarix.nightfront.ninalog.OverheadStatusFormatter
import com.taldarix.nightfront.ninalog.OverheadStoreRecorder
import com.taldarix.nightfront.ninalog.OverheadStoreStatusInput
import com.taldarix.nightfront.ninalog.LogFileFinder
import com.taldarix.nightfront.ninalog.SessionSummarizer
import com.taldarix.nightfront.ninalog.Phd2ReadRequest
import com.taldarix.nightfront.ninalog.NightReportBuilder3
import com.taldarix.nightfront.ninalog.StoredSettings
import com.taldarix.nightfront.processing.ProjectsRoot
import com.taldarix.nightfront.processing.listFolders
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
 * host supplies the open config, system id, location and processing settings. Every job is
 * launched on scope, and state fields are assigned after withContext returns, so they are written
 * from scope's own context.
 */
class AnalysisController(
    private val host: ConfigTargetList,
    private val scope: CoroutineScope
) {

    /**
     * Set by refreshNights from whether the logs folder listed any file, and one of the two
     * conditions of canAnalyze.
     */
    var hasLogs: Boolean by mutableStateOf(false)
        private set
    /**
     * Log files grouped by night date. selection is applied to this list.
     */
    var dayRecords: List<ExcerptNight> by mutableStateOf(emptyList())
        private set
    var selection: NightSelection by mutableStateOf(NightSelection.default)
        private set
    var nightMenuOpen: Boolean by mutableStateOf(false)
    var datePickerOpen: Boolean by mutableStateOf(false)
    /** True while the picked-files panel (Choose files…) is shown. */
    var autoMode: Boolean by mutableStateOf(false)
    /**
     * Follows the count of the last MostRecent selection. selectDates leaves it unchanged, so the
     * menu keeps the earlier count.
     */
    var selectedCount: Int by mutableStateOf((NightSelection.default as NightSelection.MostRecent).count)
        private set
    /**
     * True only while reloadAnalysis's overhead scan runs. Another reload is skipped while it is
     * set.
     */
    var busy: Boolean by mutableStateOf(false)
        private set
    var overheadResult: OverheadScanResult? by mutableStateOf(null)
        private set
    var overheadError: String? by mutableStateOf(null)
        private set
    /**
     * Ledger state for the current folder. It is filled by the overhead scan, by the reloads in
     * editStore and recordApply, or by the pending fallback from readFolder.
     */
    var dayTable: NinaLogState? by mutableStateOf(null)
        private set
    var dailyValues: Map<LocalDate, Double> by mutableStateOf(emptyMap())
        private set
    var errorText: String? by mutableStateOf(null)
        private set
    var logFiles: List<Path> by mutableStateOf(emptyList())
        private set
    var planFiles: List<Path> by mutableStateOf(emptyList())
        private set
    /**
     * A ReadyState here means an analysis is in flight, and it carries that run's progress object.
     */
    var state: RunState by mutableStateOf<RunState>(RunState.IdleState)
        private set
    var progress: Double by mutableStateOf(0.0)
        private set
    var searchText: String? by mutableStateOf(null)
        private set
    var lastRun: Instant? by mutableStateOf(null)
        private set
    var summary: NightChoice? by mutableStateOf(null)
        private set
    var ready: Boolean by mutableStateOf(false)
    /** The last overhead setting applied from the analysis, or why it was not. */
    var notice: String? by mutableStateOf(null)
    /**
     * UI toggles keyed by string. A key that was never set falls back to the default passed to
     * flag().
     */
    private val flags = mutableStateMapOf<String, Boolean>()
    var configPath: Path? by mutableStateOf(null)
        private set

    // System id and configuration file of the last completed overhead load.
    private var loadedKey: Pair<String?, String?>? = null
    /**
     * State of the rig-folder pass, kept apart from state so both kinds of run can be shown at
     * once.
     */
    var phase: SessionState2 by mutableStateOf<SessionState2>(SessionState2.IdleState)
        private set
    /**
     * Raised by each analyzeProjects launch and by resetAll. A finished pass publishes its result
     * only if the value has not changed since it started.
     */
    private var generation: Int = 0
    /**
     * A single MoonTableCache, reused while the same DoneState object is shown.
     */
    private var cachedView: MoonTableCache? = null
    /**
     * Serialises overhead scans and store edits so a reread never sees a half-written store.
     */
    private val mutex: Mutex = Mutex()
    var onDone: (() -> Unit)? = null
        private set

    /**
     * Recomputed on each call from the current selection and dayRecords. Nothing is cached.
     */
    fun getSelectedNightsList(): List<ExcerptNight> =
        NightLogs.applySelection(selection, dayRecords)

    /**
     * The cast expects selectRecent to return a MostRecent. Any other result throws
     * ClassCastException.
     */
    fun selectByIndex(index: Int) {
        val recent = NightLogs.selectRecent(index) as NightSelection.MostRecent
        selection = recent
        selectedCount = recent.count
    }

    /**
     * When selectPicked yields null, it returns false and leaves both the selection and the open
     * picker as they were.
     */
    fun selectDates(dates: Set<LocalDate>): Boolean {
        val picked = NightLogs.selectPicked(dates) ?: return false
        selection = picked
        datePickerOpen = false
        return true
    }

    /**
     * Narrows dayTable to the dates of the selected nights. Returns null until a table has been
     * loaded.
     */
    fun getMergedDayTable(): NinaLogState? =
        dayTable?.let { NightLogs.filterSnapshot(it, selectedDates()) }

    fun getFilteredDailyValues(): Map<LocalDate, Double> =
        NightLogs.filterByDates(dailyValues, selectedDates())

    /**
     * Night dates are collected into a set, so duplicates collapse.
     */
    private fun selectedDates(): Set<LocalDate> =
        getSelectedNightsList().mapTo(HashSet()) { it.night }

    fun flag(key: String, default: Boolean): Boolean = flags[key] ?: default

    fun setFlag(key: String, value: Boolean) {
        flags[key] = value
    }

    /**
     * The latest completed snapshot. It is null while idle or running, and after a warning,
     * failure or cancel.
     */
    val output: LogSnapshot? get() = (state as? RunState.ItemState)?.entry

    /**
     * Reads the path saved for this system in preferences under phd2LogsBySystem. Returns null
     * when there is no system id or the entry is missing or blank, and also when Path.of rejects
     * the text.
     */
    private fun storedConfigPath(): Path? {
        val systemId = host.systemId() ?: return null
        val text = AppPreferencesStore.load().phd2LogsBySystem[systemId]?.takeIf { it.isNotBlank() }
            ?: return null
        return runCatching { Path.of(text) }.getOrNull()
    }

    /**
     * Saves the absolute, normalized path for this system, then rereads configPath from
     * preferences and starts a reload. Returns false without saving when no config is open or the
     * system id is null.
     */
    fun chooseStoreFolder(path: Path): Boolean {
        val systemId = host.systemId()
        if (host.currentPath() != null && systemId != null) {
            AppPreferencesStore.setStoreFolder(systemId, path.toAbsolutePath().normalize().toString())
            configPath = storedConfigPath()
            reloadAnalysis()
            return true
        }
        return false
    }

    /**
     * Unlike chooseStoreFolder, this does not start a reload.
     */
    fun clearStoreFolder() {
        val systemId = host.systemId() ?: return
        AppPreferencesStore.setStoreFolder(systemId, null)
        configPath = storedConfigPath()
    }

    fun storeStatusText(): String? =
        SessionSummarizer.summarize(configPath, output != null, output?.guidance)

    /**
     * Identifies the open config. It is compared with loadedKey and captured at launch, so async
     * results can be matched to the config that produced them.
     */
    private fun folderKey(): Pair<String?, String?> =
        host.systemId() to host.currentPath()?.absolutePath

    val canAnalyze: Boolean
        get() = hasLogs && host.currentPath() != null

    val logRootPath: Path?
        get() = host.currentPath()?.toPath()?.let { NightLogLocator.logsFolderFor(it) }

    /**
     * A listing failure counts as having no logs. When the folder key differs from loadedKey, the
     * old overhead data is cleared so nothing from another config is shown. loadedKey itself stays
     * as it is until a new load completes.
     */
    fun refreshNights() {
        val logs = logRootPath?.let { root ->
            runCatching { NightLogLocator.listLogFiles(root) }.getOrDefault(emptyList())
        } ?: emptyList()
        hasLogs = logs.isNotEmpty()
        dayRecords = NightLogs.groupByNightDate(logs)
        configPath = storedConfigPath()
        if (loadedKey != folderKey()) {
            overheadResult = null
            dayTable = null
            dailyValues = emptyMap()
            errorText = null
            overheadError = null
        }
    }

    val parentFolder: Path?
        get() = host.currentPath()?.absoluteFile?.parentFile?.toPath()

    /**
     * overheadResult is passed on only when it belongs to the current folder key. Otherwise the
     * formatter sees null.
     */
    fun overheadStatusText(): String =
        OverheadStatusFormatter.describeStatus(
            OverheadStoreStatusInput(
                hasLogs,
                host.currentPath() != null,
                busy,
                overheadResult.takeIf { loadedKey == folderKey() },
                overheadError,
                logRootPath,
                dayTable?.unreadable != null
            )
        )

    /**
     * Reloads only when the last completed load was for another folder, so coming back to the same
     * config reuses its results.
     */
    fun refreshIfChanged() {
        refreshNights()
        if (loadedKey != folderKey()) {
            reloadAnalysis()
        }
    }

    /**
     * refreshNights runs first so canAnalyze reflects the current logs. If the user switches
     * config during the scan, the result or error is discarded, but busy is still cleared in
     * finally.
     */
    fun reloadAnalysis() {
        refreshNights()
        if (canAnalyze && !busy) {
            val request = overheadRequest() ?: return
            val key = folderKey()
            busy = true
            scope.launch {
                try {
                    val (result, byDate) = mutex.withLock {
                        withContext(Dispatchers.IO) {
                            val scanned = NightLogScanner.scan(request)
                            scanned to dailyValuesFor(request.configFile, scanned.store)
                        }
                    }
                    if (folderKey() == key) {
                        overheadResult = result
                        dayTable = result.store
                        dailyValues = byDate
                        overheadError = null
                        loadedKey = key
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // loadedKey is set on failure too, so refreshIfChanged does not retry the same
                    // folder until the key changes.
                    if (folderKey() == key) {
                        overheadError = e.message ?: e::class.simpleName
                        loadedKey = key
                    }
                } finally {
                    busy = false
                }
            }
        }
    }

    /**
     * Ignored while an analysis runs. Any other change clears summary and sets state to idle,
     * which drops the report on screen.
     */
    fun updateLogFiles(paths: List<Path>) {
        if (state is RunState.ReadyState) return
        logFiles = paths
        summary = null
        state = RunState.IdleState
    }

    fun updatePlanFiles(paths: List<Path>) {
        if (state is RunState.ReadyState) return
        planFiles = paths
        summary = null
        state = RunState.IdleState
    }

    fun addLogFiles(paths: List<Path>) {
        updateLogFiles(mergeUniquePaths(logFiles, paths))
    }

    fun addPlanFiles(paths: List<Path>) {
        updatePlanFiles(mergeUniquePaths(planFiles, paths))
    }

    fun clearLogFiles() {
        updateLogFiles(emptyList())
    }

    fun clearPlanFiles() {
        updatePlanFiles(emptyList())
    }

    /**
     * Uses NightReportBuilder3 as the summarizer.
     */
    fun analyzeFiles(logs: List<Path> = logFiles, plans: List<Path> = planFiles): Job? =
        analyzeFiles(logs, plans) { request, scanProgress -> NightReportBuilder3.buildReport(request, scanProgress) }

    /**
     * Returns null when logs is empty or a run is active. The read lambda does no I/O, so it runs
     * with inBackground false. storePath takes the current configPath.
     */
    fun analyzeFiles(
        logs: List<Path>,
        plans: List<Path>,
        summarize: (LogAnalysisRequest, LogScanProgress) -> LogSnapshot
    ): Job? {
        if (logs.isNotEmpty() && state !is RunState.ReadyState) {
            logFiles = logs
            planFiles = plans
            return launchAnalysis(summarize, inBackground = false) {
                AnalysisInputs(logs, plans, emptyList(), NightChoice.Chosen, null)
            }
        }
        return null
    }

    /**
     * Starts the rig pass and the folder analysis together. The rig pass's Job is discarded, and
     * only the analysis Job is returned.
     */
    fun analyzeAll(): Job? {
        analyzeProjects()
        return analyzeWith({ request, scanProgress -> NightReportBuilder3.buildReport(request, scanProgress) })
    }

    /**
     * Refused while a pass runs. A missing or blank destination gives NothingToReadState with the
     * reason. If listing the rig folders fails, the list is empty and the pass still runs.
     */
    fun analyzeProjects(): Job? {
        if (phase is SessionState2.RunningState) return null
        val root = host.processing.targetFolder?.takeIf { it.isNotBlank() }
        if (root == null) {
            phase = SessionState2.NothingToReadState(
                "Set the destination folder in Processing: the sub records live in its rig folders."
            )
            return null
        }
        val rigFolders = runCatching { listFolders(ProjectsRoot(Path.of(root))) }.getOrDefault(emptyList())
        phase = SessionState2.RunningState
        generation++
        val run = generation
        return scope.launch {
            val result = withContext(Dispatchers.IO) {
                RigSelection.buildResult(rigFolders)
            }
            // A newer run or a reset makes this result stale.
            if (generation == run) {
                phase = result
            }
        }
    }

    /**
     * selection and the folder key are captured now, so later menu changes do not affect this run.
     * Returns null when no config is open or a run is active.
     */
    fun analyzeWith(
        summarize: (LogAnalysisRequest, LogScanProgress) -> LogSnapshot,
        inputs: FolderInputs? = null
    ): Job? {
        val folder = inputs ?: folderInputs() ?: return null
        val chosen = selection
        val key = folderKey()
        return launchAnalysis(summarize) { readFolder(folder, chosen, key) }
    }

    /**
     * The logs folder comes from the config path, the config's parent folder stands in as the
     * plans folder, and the config file itself is the config input.
     */
    private fun folderInputs(): FolderInputs? {
        val path = host.currentPath()?.toPath() ?: return null
        if (state is RunState.ReadyState) return null
        return FolderInputs(NightLogLocator.logsFolderFor(path), parentFolder, path, host.systemId())
    }

    /**
     * The default for storePath is evaluated at each call, so the run uses configPath as it was at
     * launch. It returns null while another run is active.
     */
    private fun launchAnalysis(
        summarize: (LogAnalysisRequest, LogScanProgress) -> LogSnapshot,
        inBackground: Boolean = true,
        storePath: Path? = configPath,
        read: () -> AnalysisInputs
    ): Job? {
        if (state is RunState.ReadyState) return null
        // Starts at zero bytes. The total is set only after the log list is known.
        val scanProgress = LogScanProgress(0L, 0)
        val running = RunState.ReadyState(scanProgress)
        progress = 0.0
        lastRun = null
        summary = null
        state = running
        return scope.launch {
            var finished = false
            // Mirrors the scan progress into the progress bar while the analysis runs.
            val watcher = launch {
                // Polls every 100 ms and stops once the work finishes or state is replaced, for
                // example by cancelAnalysis.
                while (!finished && state == running) {
                    progress = scanProgress.progress
                    delay(100)
                }
            }
            // runCatching captures the CancellationException thrown below as well. The isActive
            // and state checks after it keep such an outcome from being published.
            val outcome = try {
                runCatching<Any> {
                    val inputs = if (!inBackground) read() else withContext(Dispatchers.IO) { read() }
                    // cancelAnalysis or resetAll replaced state while the inputs were read, so the
                    // run stops before summarizing.
                    if (state != running) {
                        throw CancellationException("log analysis cancelled")
                    }
                    logFiles = inputs.logs
                    planFiles = inputs.plans
                    summary = inputs.choice
                    val pending = inputs.pending
                    if (pending != null) {
                        val (key, pendingState) = pending
                        // Fills dayTable only for the same folder and only when no table is
                        // loaded, so it never overwrites scan results.
                        if (folderKey() == key && dayTable == null) {
                            dayTable = pendingState
                        }
                    }
                    if (inputs.logs.isEmpty()) {
                        AnalysisNote(inputs.message ?: "There is no log file to read.")
                    } else {
                        // A file whose size cannot be read counts as 0. With a 3 MB log and an
                        // unreadable one, the total is 3 MB.
                        var totalBytes = 0L
                        for (log in inputs.logs) {
                            totalBytes += runCatching { Files.size(log) }.getOrDefault(0L)
                        }
                        scanProgress.setTotalBytes(totalBytes)
                        val request = buildPlan(host, inputs.logs, inputs.plans, inputs.keptPlans)
                        // With a store path, the request also reads that store limited to
                        // inputs.dates, which is null for runs over chosen files.
                        val scoped = if (storePath == null) request
                        else request.copy(phd2 = Phd2ReadRequest(storePath, inputs.dates))
                        withContext(Dispatchers.Default) { summarize(scoped, scanProgress) }
                    }
                }
            } finally {
                finished = true
                watcher.cancel()
            }
            // Publishes only if this coroutine is still active and its ReadyState is still the
            // current state.
            if (!isActive) return@launch
            if (state != running) return@launch
            val failure = outcome.exceptionOrNull()
            if (failure == null) {
                val value = outcome.getOrNull()
                if (value is LogSnapshot) {
                    state = RunState.ItemState(value)
                    lastRun = Instant.now()
                } else if (value is AnalysisNote) {
                    state = RunState.WarningState(value.note)
                }
            } else {
                state = RunState.FailureState(
                    failure.message ?: failure::class.simpleName ?: "the analysis failed"
                )
            }
        }
    }

    /**
     * Cancels the job held in the running state and sets CancelledState at once. The launched
     * coroutine then sees state changed and publishes nothing.
     */
    fun cancelAnalysis() {
        val running = state as? RunState.ReadyState ?: return
        running.state.cancel()
        state = RunState.CancelledState
    }

    fun setSearch(text: String) {
        searchText = text
    }

    /**
     * The cache is matched by the identity of the DoneState, so a new DoneState object gets a new
     * cache.
     */
    fun viewFor(mode: SessionState2.DoneState): MoonTableCache {
        cachedView?.takeIf { it.owner === mode }?.let { return it }
        return MoonTableCache(mode, scope).also { cachedView = it }
    }

    /**
     * Raising generation makes an in-flight rig pass drop its result. dayTable, the overhead
     * results and flags are left as they are.
     */
    fun resetAll() {
        (state as? RunState.ReadyState)?.state?.cancel()
        state = RunState.IdleState
        progress = 0.0
        logFiles = emptyList()
        planFiles = emptyList()
        searchText = null
        lastRun = null
        summary = null
        ready = false
        datePickerOpen = false
        nightMenuOpen = false
        phase = SessionState2.IdleState
        generation++
        cachedView = null
        configPath = null
        selection = NightSelection.default
        // Assumes NightSelection.default is always a MostRecent. The cast throws otherwise.
        selectedCount = (NightSelection.default as NightSelection.MostRecent).count
    }

    /**
     * Any failure gives an empty map.
     */
    private fun dailyValuesFor(path: Path, nightState: NinaLogState): Map<LocalDate, Double> =
        runCatching { OverheadLedger2.overheadByDate(path, nightState) }.getOrDefault(emptyMap())

    /**
     * Uses the session location's time zone id. A null or invalid id throws inside runCatching,
     * and the system default zone is used instead.
     */
    private fun zone(): ZoneId =
        runCatching { ZoneId.of(host.session.location.timezoneId?.trim()) }.getOrDefault(ZoneId.systemDefault())

    /**
     * Under the mutex, it runs edit on IO, rereads the store and recomputes the daily values. The
     * result goes to dayTable, or the failure text goes to errorText, only if the folder key is
     * unchanged.
     */
    private fun editStore(
        path: Path,
        edit: (Path) -> Unit,
        describeError: (Throwable) -> String
    ): Job {
        val key = folderKey()
        val systemId = host.systemId()
        return scope.launch {
            mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        edit(path)
                        val reloaded = OverheadLedger2.readSummary(path, systemId)
                        reloaded to dailyValuesFor(path, reloaded)
                    }
                }
                val failure = outcome.exceptionOrNull()
                if (failure is CancellationException) {
                    throw failure
                }
                if (folderKey() == key) {
                    if (failure == null) {
                        val (reloaded, byDate) = outcome.getOrThrow()
                        dayTable = reloaded
                        dailyValues = byDate
                        errorText = null
                    } else {
                        errorText = describeError(failure)
                    }
                }
            }
        }
    }

    /**
     * Returns true once the edit is scheduled, not when it completes. dayTable is captured before
     * launch. If it is null, the store is read inside the edit to convert the date into a start
     * instant in the session zone.
     */
    fun writeEraNote(date: LocalDate, text: String, filter: KindFilter): Boolean {
        val path = host.currentPath()?.toPath()
        if (canAnalyze && path != null) {
            val known = dayTable
            val zone = zone()
            editStore(path, { target ->
                val nightState = known ?: OverheadLedger2.readSummary(target, host.systemId())
                val start = NightLogReport.dateToInstant(date, nightState, zone)
                OverheadStoreRecorder.recordChangePoint(target, start, text, filter.kinds)
            }, { e -> "The new era could not be recorded: " + e.message })
            return true
        }
        return false
    }

    /**
     * Works like writeEraNote but records a discard from the start of that date, with its own
     * error text.
     */
    fun removeSamples(date: LocalDate): Boolean {
        val path = host.currentPath()?.toPath()
        if (canAnalyze && path != null) {
            val known = dayTable
            val zone = zone()
            editStore(path, { target ->
                val nightState = known ?: OverheadLedger2.readSummary(target, host.systemId())
                val start = NightLogReport.dateToInstant(date, nightState, zone)
                OverheadStoreRecorder.recordDiscard(target, start)
            }, { e -> "The samples could not be discarded: " + e.message })
            return true
        }
        return false
    }

    /**
     * Returns null until a table is loaded. It uses only the selected nights' table and daily
     * values.
     */
    fun buildDayReport(): OverheadInsightsView? =
        getMergedDayTable()?.let {
            NightLogReport.buildReport(it, toGeometry(host), getFilteredDailyValues(), zone())
        }

    /**
     * Returns null when no config is open. The zone and configPath are read now, at call time.
     */
    private fun overheadRequest(): OverheadScanRequest? {
        val file = host.currentPath() ?: return null
        return OverheadScanRequest(
            file.toPath(),
            host.systemId(),
            NightLogLocator.logsFolderFor(file.toPath()),
            parentFolder,
            host.location,
            host.twilight,
            zone(),
            null,
            null,
            toSnapshot(host),
            collectNames(host),
            configPath
        )
    }

    /** Raises Min Altitude in the open config to [altitude]: the site named [siteName]'s, else the config's own; Save keeps it. */
    fun raiseMinAltitude(siteName: String, altitude: Int) {
        // Every site carrying that name gets the altitude. If no site matches, or sites is null,
        // the config-wide criterion is changed instead. notice is set in both cases.
        host.edit { c ->
            val sites = c.sites
            if (sites != null && sites.any { it.name == siteName }) {
                c.copy(sites = sites.map { if (it.name == siteName) it.copy(minAltitudeDeg = altitude.toDouble()) else it })
            } else {
                c.copy(criteria = c.criteria.copy(minAltitudeDeg = altitude.toDouble()))
            }
        }
        notice = LogTextFormatter.describeMinAltitudeSet(siteName, altitude)
    }

    /**
     * refreshNights runs first so canAnalyze is current. Errors go to overheadError because the
     * settings change has already been applied.
     */
    fun recordApply(before: StoredSettings, after: StoredSettings): Job? {
        refreshNights()
        val file = host.currentPath() ?: return null
        if (!canAnalyze) return null
        val hadState = dayTable != null
        val key = folderKey()
        val appliedAt = Instant.now()
        val systemId = host.systemId()
        return scope.launch {
            mutex.withLock {
                val outcome = withContext(Dispatchers.IO) {
                    runCatching {
                        val path = file.toPath()
                        // The store is reread only when at least one change was recorded and a
                        // table existed at launch. A count of 0 gives null, and the UI keeps its
                        // current table.
                        val updated = OverheadStoreRecorder.recordSettingChanges(path, before, after, appliedAt).takeIf { it > 0 && hadState }?.let { OverheadLedger2.readSummary(path, systemId) }
                        updated?.let { it to dailyValuesFor(path, it) }
                    }
                }
                val failure = outcome.exceptionOrNull()
                if (failure is CancellationException) {
                    throw failure
                }
                if (folderKey() == key) {
                    if (failure == null) {
                        val loaded = outcome.getOrNull()
                        if (loaded != null) {
                            dayTable = loaded.first
                            dailyValues = loaded.second
                        }
                    } else {
                        overheadError =
                            "the Apply was made but could not be recorded in the sample store (" + failure.message + ")"
                    }
                }
            }
        }
    }

    /**
     * Runs inside launchAnalysis, on IO by default. If the ledger cannot be read, nightState is
     * null, so there are no kept plans and no pending table.
     */
    private fun readFolder(
        folder: FolderInputs,
        chosen: NightSelection,
        key: Pair<String?, String?>
    ): AnalysisInputs {
        val logsFolder = folder.logs
        val plansFolder = folder.plans
        val configFile = folder.config
        val systemId = folder.systemId
        val nights = NightLogs.applySelection(chosen, NightLogs.groupByNightDate(NightLogLocator.listLogFiles(logsFolder)))
        // No night is selected or found, so the run ends as a warning with the locator's message.
        if (nights.isEmpty()) {
            return AnalysisInputs(
                emptyList(),
                emptyList(),
                emptyList(),
                null,
                NightLogLocator.noLogMessage(logsFolder)
            )
        }
        val nightState = configFile?.let { runCatching { OverheadLedger2.readSummary(it, systemId) }.getOrNull() }
        val plans = plansFolder?.takeIf { Files.isDirectory(it) }?.let { LogFileFinder.findPlanFiles(listOf(it)) }
            ?: emptyList()
        val kept = if (configFile != null && nightState != null) KeptPlanLoader.load(configFile, nightState)
        else emptyList()
        // Logs are ordered by night date and then flattened into one list.
        val logs = nights.sortedBy { it.night }.flatMap { it.files }
        // Counts only the kept plans whose file is still on disk.
        val keptOnDisk = kept.count { Files.isRegularFile(it.path) }
        val choice = NightChoice.Nights(
            nights.map { it.night },
            chosen is NightSelection.MostRecent,
            plans.size,
            keptOnDisk
        )
        val dates = nights.mapTo(HashSet()) { it.night }
        // Passed on only when the ledger could be read. launchAnalysis uses it as a fallback table.
        val pending = nightState?.takeIf { it.unreadable == null }?.let { key to it }
        return AnalysisInputs(logs, plans, kept, choice, null, dates, pending)
    }

    /**
     * A result that is shown as a warning, not as a report.
     */
    private class AnalysisNote(val note: String)

    data class FolderInputs(
        val logs: Path,
        val plans: Path?,
        val config: Path?,
        val systemId: String?
    )

    /**
     * dates and pending stay null for runs over chosen files.
     */
    private class AnalysisInputs(
        val logs: List<Path>,
        val plans: List<Path>,
        val keptPlans: List<KeptPlanFile>,
        val choice: NightChoice?,
        val message: String?,
        val dates: Set<LocalDate>? = null,
        val pending: Pair<Pair<String?, String?>, NinaLogState>? = null
    )
}
