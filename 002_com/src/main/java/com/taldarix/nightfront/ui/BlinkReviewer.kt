package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.processing.ArchivedFlatSet
import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.EmptyCopyCleaner
import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameResult
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.Association
import com.taldarix.nightfront.processing.LightGroupKey
import com.taldarix.nightfront.processing.MasterChoice
import com.taldarix.nightfront.processing.LibraryFiles
import com.taldarix.nightfront.processing.FrameStage
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.HeaderComparison
import com.taldarix.nightfront.processing.ImportPreflight
import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.IntakeCopier
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.IntermediateCleaner
import com.taldarix.nightfront.processing.LeftoverFolder
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.LightRemovalPlanner.RemovalPlan
import com.taldarix.nightfront.processing.LightsBlinkAssembler
import com.taldarix.nightfront.processing.LightsBlinkFrame
import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.DebayerModeResolver
import com.taldarix.nightfront.processing.MasterGroup
import com.taldarix.nightfront.processing.MasterPlan
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.PlateSolveHint
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.processing.PanelMigrationPlanner
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ProjectMerger
import com.taldarix.nightfront.processing.RejectedFlatMover
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.create
import com.taldarix.nightfront.processing.RulingFolderTidier
import com.taldarix.nightfront.processing.RunDirectoryScanner
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.StagingMover
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.TargetRanking
import com.taldarix.nightfront.processing.resolveChild
import com.taldarix.nightfront.processing.stackedPath
import com.taldarix.nightfront.processing.resolveIntakeDir
import com.taldarix.nightfront.processing.resolveNamed
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.MastersRequest
import com.taldarix.nightfront.remote.RemoteJobClient
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.processing.AliasTable
import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationMatcher
import com.taldarix.nightfront.processing.CalibrationPlanner
import com.taldarix.nightfront.processing.calibrationPath
import com.taldarix.nightfront.processing.FrameCollector
import com.taldarix.nightfront.processing.FrameRecordBuilder
import com.taldarix.nightfront.processing.LightCheckMode
import com.taldarix.nightfront.processing.PersistentHeaderCache
import com.taldarix.nightfront.processing.PlatformSelector
import com.taldarix.nightfront.processing.ToleranceLookup
import com.taldarix.nightfront.remote.CalibrateRequest
import com.taldarix.nightfront.remote.CosmeticSource
import com.taldarix.nightfront.remote.RemotePeerRegistry
import com.taldarix.nightfront.remote.RunExecutor
import com.taldarix.nightfront.remote.RemoteIngest
import com.taldarix.nightfront.remote.StackIngestPlan
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.StackLogContext
import com.taldarix.nightfront.processing.StackLogReport
import com.taldarix.nightfront.processing.StackResultRecorder
import com.taldarix.nightfront.processing.StackRunRequest
import com.taldarix.nightfront.processing.StackRunResult
import com.taldarix.nightfront.processing.StackUnit
import com.taldarix.nightfront.processing.StackedMasterRecord
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.ThinningPlanner
import kotlin.jvm.internal.Ref
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.LinkedHashSet
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The processing model of a tab: review, blink, calibration, organizing and stacking actions on
 * the rig folders, reporting through the callbacks it is given.
 */
class BlinkReviewer(
    private val scope: CoroutineScope,
    private val setMessage: (String) -> Unit,
    private val setError: (String) -> Unit,
    private val setDetail: (String) -> Unit,
    private val setBusy: (String?) -> Unit,
    private val rescan: suspend (Boolean) -> Unit,
    internal val currentState: () -> FlatBlinkState?,
    private val setState: (FlatBlinkState?) -> Unit,
) {

    /** The tab's title, for messages that name the tab this reviewer works for. */
    var title: String by mutableStateOf("")

    /** The imaging system the tab processes for; read through [getSystem]. */
    var imagingSystem: ImagingSystemRef by mutableStateOf(ImagingSystemRef(null, ""))

    /** The operation this tab is running, or null while it runs none. */
    var runningLabel: String? by mutableStateOf(null)

    /** The blink source the tab has loaded, or null before one is loaded. */
    var loadedSource: BlinkSource? by mutableStateOf(null)

    /** The projects the loaded source shows first, and the other projects of its rig. */
    var primaryViews: List<ProjectView> by mutableStateOf(emptyList())
    var secondaryViews: List<ProjectView> by mutableStateOf(emptyList())

    /** A rescan asked for while the processing gate was busy; [runSafely] runs it once the gate is free. */
    private var deferredRescan: Boolean? by mutableStateOf(null)

    /** Names the rescan waiting for the processing gate, or null when none waits. */
    val pendingLabel: String?
        get() = deferredRescan?.let { "the rescan of ${title.ifEmpty { "an untitled tab" }}" }

    /** Why the engine cannot change because of this tab, or null when nothing here blocks it. */
    val blockReason: String?
        get() = runningLabel?.let {
            "The engine cannot change while $it runs in ${title.ifEmpty { "an untitled tab" }}; switch once it finishes."
        }

    fun getSystem(): ImagingSystemRef = imagingSystem

    /** True when [state] is a tab of this reviewer's imaging system: the same id, or the same normalized name. */
    fun accepts(state: AnalysisState): Boolean {
        val other = ImagingSystemRef(state.session.imagingSystemId, state.session.imagingSystemName)
        val key = ProcessingSettingsStore.normalizeKey(other.systemName)
        return (other.systemId != null && other.systemId == imagingSystem.systemId) ||
            (key.isNotEmpty() && key == ProcessingSettingsStore.normalizeKey(imagingSystem.systemName))
    }

    /** Rescans the tab, or defers the rescan to [runSafely] while the processing gate is busy. */
    private fun requestRescan(full: Boolean) {
        if (ProcessingGate.isBusy) {
            // A full rescan asked for while one is already deferred keeps the full one.
            deferredRescan = full || deferredRescan == true
            return
        }
        deferredRescan = null
        scope.launch { rescan(full) }
    }

    /** Re-reads the folders after a setting every tab depends on changed (the engine). */
    fun refresh() = requestRescan(false)

    /** Re-reads the folders after a change to this tab's own config. */
    fun refreshMatching() = requestRescan(false)

    /** Re-reads the folders after this tab's system's processing settings changed. */
    fun applyMatching() = requestRescan(false)

    /** The data folder changed: the whole tree is read again. */
    fun onSettingsChanged() = requestRescan(true)

    /** Intermediate frames were deleted from the working folder: the folders are read again. */
    fun onWorkingFolderCleaned() = requestRescan(false)

    /** Runs the rescan that was deferred while the processing gate was busy, if any. */
    fun runSafely() {
        val full = deferredRescan ?: return
        requestRescan(full)
    }

    /** A job of this tab ended: a rescan it held back runs now. */
    private fun onFinished() = runSafely()

    /** Every live reviewer is in the registry, so settings changes and the gate reach its tab. */
    init {
        ProcessorRegistry.register(this)
    }

    /** The tab's status line, as [setStatus] and [showStatus] last wrote it. */
    var statusLine: String? by mutableStateOf(null)
        private set

    /** The headline of the last remove or cleanup; null clears it. */
    var headline: String? by mutableStateOf(null)
        private set

    /** The archive summary the page shows as a banner until the next archive. */
    var archiveBanner: String? by mutableStateOf(null)
        private set

    /** The note shown while a blink commit is pending; null when none is. */
    var blinkNote: String? by mutableStateOf(null)
        private set

    /** The lines this tab logged, oldest first. */
    var logLines: List<String> by mutableStateOf(emptyList())
        private set

    /** True while a transit scan is being fetched. */
    var fetching: Boolean by mutableStateOf(false)
        private set

    /** A commit waiting for the running scan to end; [finishCommit] runs it. */
    private var pendingCommit: Boolean by mutableStateOf(false)
    val isPendingCommit: Boolean get() = pendingCommit

    /** Counts the transit scans started; a scan's results apply only while it is the newest. */
    var currentGeneration: Int = 0
        private set

    /** Blink commits take this lock so two never rewrite the drafts at once. */
    private val draftLock = kotlinx.coroutines.sync.Mutex()

    fun sessionLock(): kotlinx.coroutines.sync.Mutex = draftLock

    fun setStatus(text: String?) {
        statusLine = text
        text?.let(setMessage)
    }

    fun showStatus(text: String) = setStatus(text)

    fun showArchiveBanner(summary: String) {
        archiveBanner = summary
    }

    @JvmName("writeHeadline")
    fun setHeadline(text: String?) {
        headline = text
        text?.let(setDetail)
    }

    fun appendLog(line: String) {
        logLines = logLines + line
        setError(line)
    }

    fun appendOutput(line: String) {
        logLines = logLines + line
    }

    @JvmName("writeFetching")
    fun setFetching(value: Boolean) {
        fetching = value
    }

    @JvmName("writePendingCommit")
    fun setPendingCommit(value: Boolean) {
        pendingCommit = value
    }

    fun setBlinkSummary(summary: String) = setDetail(summary)

    fun setBlinkStatus(text: String) = setStatus(text)

    fun setBlinkError(text: String) = setError(text)

    fun reportSkip(text: String) = setStatus(text)

    fun reportError(text: String) = setError(text)

    @JvmName("writeBlinkNote")
    fun setBlinkNote(note: String?) {
        blinkNote = note
    }

    /** Records [line] as [session]'s failure and shows it as the tab's error. */
    private fun reportFailure(session: RunSession, line: String) {
        session.reason = line
        setError(line)
    }
    suspend fun runMastersFor(
        rig: RigView,
        groups: List<MasterGroup>,
        executor: LocalJobExecutor,
        engine: CalibrationTool,
        session: RunSession,
    ): RunOutcome {
        var runDir: Path? = null
        try {
            return withContext(Dispatchers.IO) {
                val specs = create(rig.folder, rig.index)
                val runDirLocal = ProcessingRunDirs.resolveRunDir(specs, ProcessingSettingsStore.getWorkingFolderPath())
                ProcessingRunDirs.writeRunOwner(runDirLocal, null, null)
                // Set only after writeRunOwner returns, so the finally block cleans up only a run
                // dir that was fully set up; a throw from resolveRunDir or writeRunOwner skips
                // cleanup.
                runDir = runDirLocal
                val plan = buildMastersRun(
                    rig = rig,
                    groups = groups,
                    runDir = runDirLocal,
                )
                val result = executor.executeMasters(
                    request = MastersRequest(
                        engine = engine,
                        groups = plan.groups,
                        flatIntegration = plan.perGroupFlatIntegration,
                        runDir = runDirLocal,
                    ),
                    sink = session,
                    cancelled = { !isEnabled() },
                )
                result.outcome
            }
        } finally {
            // Copied into a val because runDir is a var captured by the lambda, which blocks the
            // smart cast to non-null.
            val toClean = runDir
            if (toClean != null) {
                // Cleanup must run even when the calling coroutine was cancelled.
                withContext(NonCancellable) { cleanup(toClean) }
            }
        }
    }

    /**
     * Ranks library masters first (0 against 1). All other locations compare equal, so a stable
     * sort keeps their existing order.
     */
    private class LibraryFirstComparator : Comparator<ResolvedMaster> {
        override fun compare(first: ResolvedMaster, second: ResolvedMaster): Int {
            return compareValues(
                if (first.location == FileLocation.LIBRARY) 0 else 1,
                if (second.location == FileLocation.LIBRARY) 0 else 1,
            )
        }
    }

    /**
     * Keys sort case-sensitively, so "Z" comes before "a".
     */
    private fun <V> sortedByName(entries: Map<String, V>) = entries.entries.sortedBy { it.key }

    /** Merge the reviewer's decisions into the stored draft and write it back. */
    private suspend fun saveBlinkDraft(
        update: BlinkFrameSource,
        verdicts: Map<Path, InboxMover.Verdict>,
    ) = withContext(Dispatchers.IO) {
        // The stored draft for this rig folder and index is read first, so the decisions merge
        // into it before it is saved back.
        val existing = BlinkDraftStore.loadDraftFile(update.rig.folder, update.rig.index)
        val outcome = BlinkDraftMatcher.applyDecisions(
            existing,
            update.stage,
            update.project.folder.name,
            update.folder,
            update.draftFrames,
            verdicts,
        )
        BlinkDraftStore.saveDraftFile(update.rig.folder, update.rig.index, outcome)
    }

    private suspend fun buildCosmeticCorrection(settings: CosmeticCorrectionSettings) =
        withContext(Dispatchers.IO) {
            CalibrationResult.from(settings, CalibrationTool.PIXINSIGHT)
        }

    /** Compares the reference file's header keywords with the candidate's. */
    private suspend fun countHeaderMismatches(reference: Path?, candidate: Path) =
        withContext(Dispatchers.IO) {
            HeaderComparison.countMismatches(
                HeaderComparison.readKeywords(reference!!),
                HeaderComparison.readKeywords(candidate),
            )
        }


    /**
     * Adapts the companion's timeout function to a plain (Int) -> Long.
     */
    class SubmitTimeoutRef(private val value: RemoteJobClient.Companion) : (Int) -> Long {
        override fun invoke(attempt: Int): Long = value.submitTimeoutMillis(attempt)
    }

    private class ClassifyFramesLambda(val verdicts: List<FrameVerdict>,
                                       val refs: List<LightRemovalPlanner.LightRef>,
                                       val folderName: String,
                                       val destination: Path,
                                       val flag: Boolean,
                                       val refused: MutableList<String>,
                                       val owner: BlinkReviewer,
                                       val seen: LinkedHashSet<String>,
                                       val key: String?,
                                       val rig: ProjectView,
                                       val handled: MutableSet<String>,
                                       val names: MutableList<String>) {

        suspend fun runSuspend(): Unit {
            for (verdict in verdicts) {
                // A refused plan only adds its reason and the loop moves on to the next verdict.
                when (val plan = LightRemovalPlanner.planRemoval(verdict, refs, folderName, destination, flag)) {
                    is LightRemovalPlanner.RemovalPlan.Refused ->
                        refused += "${verdict.light}: ${plan.reason}"
                    is LightRemovalPlanner.RemovalPlan.Removal ->
                        when (val result = owner.moveFrame(verdict.light, plan, seen, key!!,
                            folderName, destination)) {
                            is MoveResult.MoveSkipped -> {
                                handled += verdict.group
                                names += verdict.light
                            }
                            is MoveResult.MoveFailed -> refused += result.message
                        }
                }
            }
        }

    }

    private class DeleteFilesLambda(val folder: ArchivedFlatSet) {

        suspend fun runSuspend(): String {
            // getDesktop can throw, for example when headless; that becomes null and falls through
            // to permanent deletion.
            val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
            if (desktop != null && desktop.isSupported(Desktop.Action.MOVE_TO_TRASH)) {
                val trashed = runCatching { desktop.moveToTrash(folder.folder.toFile()) }
                    .getOrDefault(false)
                // A false or failed trash attempt also falls through to deletion below.
                if (trashed) {
                    return "moved to the Trash / Recycle Bin"
                }
            }
            // A failure here reaches the caller, and files deleted before it stay deleted.
            runCatching {
                Files.walk(folder.folder).use { paths ->
                    paths.sorted(reverseOrder()).forEach(::deletePath)
                }
            }.getOrElse { throw it }
            return "deleted"
        }

        private fun deletePath(p: Path) {
            Files.delete(p)
        }

    }

    class RemoveCopyTask(
        private val folderName: String,
        private val copy: LeftoverFolder,
        private val reviewer: BlinkReviewer,
        private val rig: RigView,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                val removedText = ProcessingGate.runSuspending("removing $folderName") {
                    withContext(Dispatchers.Default) {
                        EmptyCopyCleaner.tryRemoveEmptyCopy(copy, rig.toSnapshot())
                    }
                }
                // A null result from tryRemoveEmptyCopy falls back to a generic message built from
                // the folder names.
                val text = removedText
                        ?: ("Removed " + folderName
                            + ", the empty copy of " + copy.namesake.name + ".")
                reviewer.appendOutput(text)
                reviewer.setProjectName(text)
                reviewer.probeAsync(true)
            } catch (e: Exception) {
                // Cancellation is rethrown here too, so it is never reported as a failed removal.
                if (e is CancellationException) {
                    throw e
                }
                reviewer.appendLog(
                    "Removing " + folderName + " failed: "
                        + (e.message ?: e::class.simpleName) + " — rescan to see what is left."
                )
            } finally {
                reviewer.setSelection(null)
            }
        }
    }

    /**
     * Moves the files of [plan] into their ruled folders, reports what moved,
     * what could not be moved and what is still on disk, then rescans.
     */
    fun tidyFolders(label: String, plan: RulingFolderTidier.TidyResult.Correction) {
        scope.launch {
            try {
                val outcome = ProcessingGate.runSuspending("tidying $label") { RulingFolderTidier.applyCorrection(plan) }
                val report = buildString {
                    append("Tidied $label: ${outcome.moved} file(s) moved for ${plan.planned.size} ruling(s)")
                    if (plan.refused.isNotEmpty()) {
                        append("; ${plan.refused.size} ruling(s) refused")
                    }
                    append(".")
                    if (outcome.failures.isNotEmpty()) {
                        append("\n${outcome.failures.size} file(s) could not be moved and stay where they were:\n")
                        // Only the first few failures are listed.
                        append(outcome.failures.take(6).joinToString("\n"))
                    }
                    if (outcome.leftBehind.isNotEmpty()) {
                        append("\nStill on disk, so those rulings keep their old placement: ")
                        append(outcome.leftBehind.joinToString(", ") { it.fileName.toString() })
                    }
                }
                setMessage(report)
                setDetail(report)
                // Only reached after a successful tidy; on failure the message asks the user to
                // rescan.
                rescan(true)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failed tidy; the finally block still clears the busy state.
                if (e is CancellationException) throw e
                setError("The folder tidy failed: ${e.message ?: e::class.simpleName} — rescan to see where the files are.")
            } finally {
                // Runs on success, failure and cancellation, so the busy indicator never stays on.
                setBusy(null)
            }
        }
    }

    /**
     * Plans the rejection commit and records its outcome on the blink if it still shows the same target.
     * A declined plan reports its reason and keeps the commit request as the status; a committed plan
     * becomes a [CommitRejection].
     */
    suspend fun runCommitSuspend(
        request: CommitRequest,
        decisions: Map<Path, InboxMover.Verdict>,
        source: BlinkSource,
        // The state the user committed against; the plan reads from it rather than from the live blink.
        state: FlatBlinkState,
        planner: (List<FrameHeader>) -> MasterPlan,
    ) {
        // Carries the decisions made in this pass, so a declined or failed plan leaves them in
        // place for another commit attempt.
        val committing = CommitRequest(request.target, decisions)
        try {
            val outcome = withContext(Dispatchers.IO) {
                RejectedFlatMover.planMoves(
                    source.headers,
                    decisions,
                    state.servingRigs,
                    state.acceptedFrames,
                    planner,
                    state.handPicked,
                )
            }
            // Only the blink still showing this target takes the outcome.
            val current = currentState() ?: return
            // Compared as a BlinkTarget, the same form the blink stores its target in.
            if (current.target != BlinkTarget(request.target)) return
            val next = when (outcome) {
                is RejectedFlatMover.PlanOutcome.Refused -> {
                    setError(outcome.reason)
                    current.copy(status = committing)
                }
                is RejectedFlatMover.PlanOutcome.Commit -> current.copy(
                    status = CommitRejection(request.target, outcome, decisions),
                )
            }
            setState(next)
        } catch (error: CancellationException) {
            // Cancelled: clear the blink and let the cancellation propagate.
            setState(null)
            // This clause must stay above the Exception clause: this CancellationException is an
            // Exception and would otherwise be swallowed, so the coroutine would not stop.
            throw error
        } catch (error: Exception) {
            setError("Could not work out what committing this flat blink would move:" +
                (error.message ?: error::class.simpleName))
            // Re-read after the failure, because the blink may have changed or closed while the
            // plan ran on IO.
            val current = currentState()
            if (current != null && current.target == BlinkTarget(request.target)) {
                setState(current.copy(status = committing))
            }
        }
    }

    /**
     * Builds one row per frame with its removal plan. The calibrated folder is looked up once, and only when
     * some frame's original light is still in the scan.
     */
    suspend fun runFrameRowsSuspend(
        frames: List<Path>,
        lookup: (Path) -> Map<String, List<Path>>?,
        root: Path,
        source: BlinkFrameSource,
        headers: Map<Path, FrameHeader>,
        namesOf: (Path) -> List<String>,
        sessionKey: String,
        calibrated: Path,
        keepOriginals: Boolean,
    ): List<BlinkFrameRow> = withContext(Dispatchers.IO) {
        val sourcePaths = frames.mapNotNull { source.frames[it]?.original?.path }
        val scanned = sourcePaths.filter { it in headers }
        // The lookup yields null when the calibrated folder could not be read.
        val index = if (scanned.isEmpty()) emptyMap<String, List<Path>>() else lookup(root)
        val joins = index?.let { StagingMover.classifyJoins(scanned, it, namesOf) }
        frames.map { framePath ->
            val frame = source.frames[framePath]?.original
            // The label prefers the original light's file name, then the frame's own name, then
            // the whole path when it has no file name (a root).
            val staged = frame?.path?.fileName?.toString() ?: framePath.fileName?.toString() ?: framePath.toString()
            val header = frame?.let { headers[it.path] }
            val removalPlan = when {
                // Order matters: each branch relies on the ones above, so header, joins and frame
                // are non-null by the time planForLight is reached.
                frame == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "this frame was not part of the blink that was opened")
                header == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "the original light is no longer in the scan (moved, renamed or rejected); " +
                        "rescan and blink again")
                // The calibrated folder could not be read.
                joins == null -> LightRemovalPlanner.RemovalPlan.Refused(
                    "the calibrated folder is unreadable, so this frame's calibrated copy cannot be " +
                        "discarded — check the share, rescan, blink again")
                // Several calibrated files match this light; only this row refuses.
                frame.path in joins.ambiguous -> LightRemovalPlanner.RemovalPlan.Refused(
                    "several calibrated files carry this light's name (both engines ran, or another session)" +
                        " — remove one and rescan")
                else -> LightRemovalPlanner.planForLight(
                    LightRemovalPlanner.LightRef(header.path, header.objectName), joins.single[frame.path],
                    sessionKey, calibrated, keepOriginals)
            }
            BlinkFrameRow(path = framePath, label = staged, date = frame?.dateObs,
                plan = removalPlan)
        }
    }


    /**
     * Works out, off the calling context, what committing the blink verdicts would move and posts
     * the result together with the stacked masters that integrated a frame due for removal. On
     * failure the error is reported and [source]'s window update is posted instead. The busy flag
     * is always cleared at the end.
     */
    class CommitBlinkJob(
        private val stackedMasters: List<StackedMaster>,
        private val blink: BlinkReviewer,
        private val source: BlinkFrameSource,
        private val verdicts: Map<Path, InboxMover.Verdict>,
        private val paths: List<Path>,
        private val indexNames: (Path) -> Map<String, List<Path>>,
        private val folder: Path,
        private val headers: Map<Path, FrameHeader>,
        private val namesIn: (Path) -> List<String>,
        private val label: String,
        private val destination: Path,
        private val includeHidden: Boolean,
    ) {

        suspend fun runSuspend() {
            try {
                val rows = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    blink.runFrameRowsSuspend(
                        paths, indexNames, folder, source, headers, namesIn,
                        label, destination, includeHidden,
                    )
                }
                // Flag every stacked master that integrated a frame this commit would remove.
                val doomedEpochs = rows
                    .filter { it.plan is LightRemovalPlanner.RemovalPlan.Removal }
                    .mapNotNull { it.date?.toEpochMilli() }
                    .toSet()
                // When no removal has a date, the stacked masters are not scanned at all. A master
                // is flagged when any of its integrated epoch millis equals the capture time of a
                // frame planned for removal. Frames without a date can never flag a master.
                val decommissioned = if (doomedEpochs.isEmpty()) emptyList() else
                    stackedMasters.filter { stack ->
                        stack.integrated.any { frameEpochMillis -> frameEpochMillis in doomedEpochs }
                    }
                blink.postAction(CommitResult(source, rows, decommissioned, verdicts))
            } catch (c: CancellationException) {
                // Cancellation must be rethrown before the general Exception catch. Otherwise a
                // cancelled job would be reported as a failed commit and would post a window
                // update.
                throw c
            } catch (e: Exception) {
                // An exception with no message falls back to its class's simple name, so the
                // report still names something.
                val detail = e.message ?: e::class.simpleName
                blink.report("Could not work out what committing this blink would move: $detail")
                // The window update is built from the same verdicts, so the view keeps showing
                // them unchanged after the failure.
                blink.postUpdate(source.windowUpdate(verdicts))
            } finally {
                // This runs on success, on failure and on cancellation alike, so a cancelled job
                // never leaves the flag set.
                blink.setBusy(false)
            }
        }
    }

    /**
     * Dry run of moving the `from` project's [stackedName] output into the `to` project: lists the
     * regular files under both ends on disk and hands them, with the pending-intake state of both
     * projects and the rig, to [ProjectMerger.planMerge].
     */
    internal class StackedDiffBuilder(
        private val from: ProjectView,
        private val stackedName: String,
        private val to: ProjectView,
        private val rig: RigView,
    ) {

        suspend fun runSuspend(): ProjectMerger.MergeResult {
            // A missing folder, or one whose walk throws, counts as holding no files rather than
            // failing the dry run. The stream from Files.walk is closed by use.
            fun listFiles(folderPath: Path): List<Path> =
                if (!Files.exists(folderPath)) emptyList()
                else runCatching { Files.walk(folderPath).use { it.filter { p -> p.isRegularFile() }.toList() } }
                    .getOrDefault(emptyList())

            val outputSubfolder = rig.index.outputSubfolder
            // Only the derived folders that exist under the from project are passed on.
            val derivedDirs = listOf(outputSubfolder, "Stacked")
                .filter { Files.exists(from.folder.path.resolve(it)) }
            val fromPath = resolveChild(from.folder, stackedName)
            val toPath = resolveChild(to.folder, stackedName)
            // Destination paths are normalized into a set, so paths differing only by redundant
            // segments compare equal. Each pending-intake flag is true when that inbox holds any
            // regular file.
            return ProjectMerger.planMerge(
                ProjectMerger.Context(
                    from = from.folder,
                    into = to.folder,
                    fromTargetKey = from.match.targetKey,
                    intoTargetKey = to.match.targetKey,
                    lightsSubfolder = stackedName,
                    sourceLights = listFiles(fromPath),
                    destinationExistingFiles = listFiles(toPath)
                        .map { it.normalize() }
                        .toSet(),
                    sourceDerivedFolders = derivedDirs,
                    sourceInboxPending = RunDirectoryScanner.containsRegularFile(
                        resolveNamed(from.folder, rig.index.inboxSubfolder)
                    ),
                    destinationInboxPending = RunDirectoryScanner.containsRegularFile(
                        resolveNamed(to.folder, rig.index.inboxSubfolder)
                    ),
                    intakePending = RunDirectoryScanner.containsRegularFile(
                        resolveIntakeDir(rig.folder)
                    ),
                )
            )
        }
    }

    /** What moving one rejected frame came to: moved out of the set to [path], or left, with the reason. */
    sealed interface MoveResult {
        data class MoveSkipped(val path: Path) : MoveResult
        data class MoveFailed(val message: String) : MoveResult
    }

    /** One frame of a lights blink commit: where it is staged, its label, capture time and removal plan. */
    data class BlinkFrameRow(
        val path: Path,
        val label: String,
        val date: Instant?,
        val plan: LightRemovalPlanner.RemovalPlan?,
    )

    /** One light that fails calibration: its file name, label, reasons and the plan for its calibrated copy. */
    data class ReviewRow(
        val name: String,
        val label: String,
        val reasons: List<String>,
        val plan: LightRemovalPlanner.RemovalPlan,
    )

    /** The target a flat blink shows, compared by name. */
    data class BlinkTarget(val name: String)

    /** Where committing a flat blink stands: asked for, or planned and waiting to be applied. */
    sealed interface CommitStatus

    /** A commit asked for on [target] with the verdicts given. */
    data class CommitRequest(
        val target: String,
        val decisions: Map<Path, InboxMover.Verdict>,
    ) : CommitStatus

    /** A planned commit on [target]: the moves and findings of [outcome], for the verdicts given. */
    data class CommitRejection(
        val target: String,
        val outcome: RejectedFlatMover.PlanOutcome.Commit,
        val decisions: Map<Path, InboxMover.Verdict>,
    ) : CommitStatus

    /**
     * A flat blink in a tab: its [target], where its commit stands, and what a commit plans from:
     * the rigs the flats serve, the accepted frames and the hand-picked masters by key.
     */
    data class FlatBlinkState(
        val target: BlinkTarget,
        val status: CommitStatus?,
        val servingRigs: List<RejectedFlatMover.ServingRig>,
        val acceptedFrames: List<FrameHeader>,
        val handPicked: Map<String, Path>,
    )

    /** The flats a blink shows, under [label]. */
    data class BlinkSource(
        val label: String,
        val headers: List<FrameHeader>,
    )

    /** What the blink window shows; [publish] hands a new one to the tab. */
    interface WindowUpdate

    /** Something a blink job posts back to the tab when it is done. */
    interface CommitAction

    /**
     * The lights a blink shows for one target: the rig and project they belong to, the stage they
     * are blinked at, the folder their drafts are keyed under, where rejected originals go and
     * where calibrated copies go, and each frame by its staged path with the verdicts given so far.
     */
    data class BlinkFrameSource(
        val rig: RigView,
        val project: ProjectView,
        val stage: FrameStage,
        val targetName: String,
        val sessionName: String,
        val folder: Path,
        val rejectedFolder: String,
        val output: Path,
        val frames: Map<Path, LightsBlinkFrame>,
        val draftEntries: Map<Path, InboxMover.Verdict> = emptyMap(),
    ) : WindowUpdate {
        /** The frames as the draft store keys them: by the original light's path and capture time. */
        val draftFrames: List<BlinkDraftMatcher.DraftFrame>
            get() = frames.map { (path, frame) -> BlinkDraftMatcher.DraftFrame(path, frame.original.dateObs) }

        /** The same blink, showing [verdicts]. */
        fun windowUpdate(verdicts: Map<Path, InboxMover.Verdict>): WindowUpdate = copy(draftEntries = verdicts)
    }

    /** A worked-out blink commit: its rows, the stacked masters it decommissions and the verdicts it applies. */
    data class CommitResult(
        val source: BlinkFrameSource,
        val rows: List<BlinkFrameRow>,
        val masters: List<StackedMaster>,
        val verdicts: Map<Path, InboxMover.Verdict>,
    ) : CommitAction {
        fun getAcceptedCount(): Int = verdicts.count { it.value == InboxMover.Verdict.ACCEPTED }
    }

    /** The blink window's content, as last published. */
    var blinkWindow: WindowUpdate? by mutableStateOf(null)
        private set

    fun publish(update: WindowUpdate) {
        blinkWindow = update
    }

    /** True while a blink job of this tab runs; [setBusy] writes it. */
    var blinkBusy: Boolean by mutableStateOf(false)
        private set

    /** What the last blink job posted back, for the page to apply. */
    var lastAction: CommitAction? by mutableStateOf(null)
        private set

    fun showError(text: String) = setError(text)

    /** The project view of [folder] among the loaded views, or null when it is no longer loaded. */
    fun findProjectView(folder: ProjectFolder): ProjectView? =
        (primaryViews + secondaryViews).firstOrNull { it.folder.path == folder.path }

    /**
     * Moves the original light of [plan] to its planned destination, and its calibrated copy, if
     * any, into the [rejectName] folder under [output], noting in [calibratedCopies] where copies
     * went. Neither move overwrites a file already there: that ends as a failed move.
     */
    fun moveFrame(
        label: String,
        plan: LightRemovalPlanner.RemovalPlan.Removal,
        calibratedCopies: MutableSet<String>,
        targetName: String,
        rejectName: String,
        output: Path,
    ): MoveResult = try {
        plan.destination.parent?.let { Files.createDirectories(it) }
        Files.move(plan.original, plan.destination)
        plan.calibrated?.let { copy ->
            val folder = output.resolve(rejectName)
            Files.createDirectories(folder)
            Files.move(copy, folder.resolve(copy.fileName))
            calibratedCopies += "$targetName\\$rejectName"
        }
        MoveResult.MoveSkipped(plan.destination)
    } catch (e: Exception) {
        MoveResult.MoveFailed("$label: ${e.message ?: e::class.simpleName}")
    }

    /**
     * Moves every rejected row of a blink commit out of [source], recording each rejection beside
     * the moved file at [timeText]; rejected names go to [rejectedList], failures to [notes], and a
     * row that could not be moved stays among [keptPaths].
     */
    suspend fun moveBlinkRejects(
        rows: List<BlinkFrameRow>,
        calibratedCopies: LinkedHashSet<String>,
        stamp: String,
        blinkLabel: String,
        source: BlinkFrameSource,
        rejectedList: MutableList<String>,
        notes: MutableList<String>,
        timeText: String,
        keptPaths: HashSet<Path>,
    ) {
        log("Moving ${rows.size} frame(s) rejected in $blinkLabel ($stamp)")
        ProcessBlinkLambda(
            rows, this, calibratedCopies, source.targetName, source.rejectedFolder, source,
            rejectedList, notes, timeText, keptPaths,
        ).runSuspend()
    }

    /** Opens the published blink again over the drafts as they are saved now. */
    fun refreshBlinkWindow() {
        val source = blinkWindow as? BlinkFrameSource ?: return
        scope.launch { BlinkWindowRefresher(source, this@BlinkReviewer, source.project, source.rig).runSuspend() }
    }

    /** The capture times of the lights accepted in the last calibrated blink, by project folder. */
    var acceptedLightDates: Map<Path, List<Instant?>> by mutableStateOf(emptyMap())
        private set

    fun recordLightDates(project: ProjectView, dates: List<Instant?>) {
        acceptedLightDates = acceptedLightDates + (project.folder.path to dates)
    }

    companion object {
        /** Stamps the folders archives and rejects are filed under: sortable, and safe in file names. */
        object ARCHIVE_STAMP {
            val formatter: java.time.format.DateTimeFormatter =
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss").withZone(ZoneId.systemDefault())
        }
    }

    /**
     * The masters run for [groups] of [rig]: one build job per group, its sub-frames calibrated by
     * the group's chosen master and written into the rig library's folder for its kind under the
     * group's proposed name (the run folder's frames are deleted after the run), with the flat
     * integration settings of this tab's system.
     */
    private fun buildMastersRun(rig: RigView, groups: List<MasterGroup>, runDir: Path): PixInsightScriptWriter.MastersRun =
        PixInsightScriptWriter.MastersRun(
            groups = groups.map { group ->
                PixInsightScriptWriter.MasterBuildJob(
                    kind = group.kind,
                    frames = group.frames.map { it.path },
                    outputPath = rig.folder.path.resolve(rig.index.libraryFolder).resolve(folderFor(group.kind)).resolve(group.proposedFileName),
                    calibrateWith = group.calibrateWith?.header?.path,
                )
            },
            runRoot = runDir,
            tempDir = runDir.resolve("tmp"),
            resultFile = runDir.resolve("result.json"),
            perGroupFlatIntegration = ProcessingSettingsStore.getFlatIntegrationSettings(imagingSystem),
        )

    /** Deletes the intermediate frames a run left in [runDir]; its results and logs stay. */
    private fun cleanup(runDir: Path) {
        IntermediateCleaner.deleteFiles(IntermediateCleaner.findCleanCandidates(runDir))
    }

    /** True while the tab is open: a run of a closed tab is cancelled. */
    internal fun isEnabled(): Boolean = scope.isActive

    /** Rescans the tab's folders, as a changed setting does; [force] reads the whole tree again. */
    fun probeAsync(force: Boolean = false) = requestRescan(force)

    /** The frames selected in the review, or null when none are. */
    var selectedFrames: Set<Path>? by mutableStateOf(null)
        private set

    fun setSelection(frames: Set<Path>?) {
        selectedFrames = frames
    }

    /** The line shown under the project after its empty copy was removed. */
    var projectNote: String? by mutableStateOf(null)
        private set

    fun setProjectName(note: String) {
        projectNote = note
    }

    /** The loaded project whose folder holds [file], or null when none does. */
    fun projectViewFor(file: Path?): ProjectView? =
        file?.let { path -> (primaryViews + secondaryViews).firstOrNull { path.startsWith(it.folder.path) } }

    /**
     * Plans and moves the removal of each of [verdicts]: a light the plan refuses adds its reason to
     * [messages]; a moved light adds its original path to [removedSourceIds] and its verdict to
     * [removedVerdicts], and its calibrated copy goes into a [stamp] folder under [root].
     */
    fun classifyFrames(
        verdicts: List<FrameVerdict>,
        lightRefs: List<LightRemovalPlanner.LightRef>,
        ignoredFolder: String?,
        root: Path,
        narrow: Boolean,
        messages: MutableList<String>,
        copyNames: LinkedHashSet<String>,
        removedSourceIds: LinkedHashSet<Path>,
        removedVerdicts: MutableList<FrameVerdict>,
        stamp: String,
        project: ProjectView,
    ) {
        for (verdict in verdicts) {
            when (val plan = LightRemovalPlanner.planRemoval(verdict, lightRefs, ignoredFolder, root, narrow)) {
                is LightRemovalPlanner.RemovalPlan.Refused -> messages += "${verdict.light}: ${plan.reason}"
                is LightRemovalPlanner.RemovalPlan.Removal ->
                    when (val result = moveFrame(verdict.light, plan, copyNames, project.folder.name, stamp, root)) {
                        is MoveResult.MoveSkipped -> {
                            removedSourceIds.add(plan.original)
                            removedVerdicts += verdict
                        }
                        is MoveResult.MoveFailed -> messages += result.message
                    }
            }
        }
    }

    /** Where an Organize reads the route plan it deletes from. */
    fun interface BuildSource {
        fun plan(): InboxRouting.RoutePlan
    }

    /** An Inbox blink being committed: its title, the night folder accepted frames go to and the reject folder. */
    data class Comparison(
        val title: String,
        val nightFolder: String,
        val rejectFolderName: String,
    )

    /**
     * Commits an Inbox blink of [project]: accepted frames go to their object folder under the
     * project's lights, rejected ones to the rig's ignored folder beside them.
     */
    suspend fun commitInboxBlink(project: ProjectView, verdicts: Map<Path, InboxMover.Verdict>) {
        val layout = project.rig.toSnapshot()
        val ignored = layout.ignoredFolderNames.firstOrNull()
        val frames = project.inboxLights.map { InboxMover.InboxFrame(it.path, it.objectName) }
        when (val plan = InboxMover.partition(project.folder.path.resolve(layout.inboxSubfolder),
            frames, verdicts, ignored, project.folder.path.resolve(layout.lightsSubfolder), true) { it.orEmpty() }) {
            is InboxMover.CommitOutcome.Refused -> showError(plan.reason)
            is InboxMover.CommitOutcome.Commit ->
                BlinkReportLambda(plan, this, Comparison(project.folder.name, layout.lightsSubfolder, ignored.orEmpty())).runSuspend()
        }
    }

    /**
     * The lights blink of [project] at [stage] (its originals, or their calibrated copies in its output folder), laid out by
     * [LightsBlinkAssembler] and published as the blink window: rejected originals go to the rig's ignored folder under its
     * lights folder, calibrated copies to that folder's name under the output folder.
     */
    fun lightsBlinkOf(project: ProjectView, stage: FrameStage): BlinkFrameSource {
        val layout = project.rig.toSnapshot()
        val lights = project.folder.path.resolve(layout.lightsSubfolder)
        val output = project.folder.path.resolve(project.rig.index.outputSubfolder)
        val headers = project.lights.associateBy { it.path }
        val built = LightsBlinkAssembler.build(stage, project.lights, project.onlineOnlyLights, { StagingMover.groupFilesByName(output) },
            { emptyList() }, PlatformSelector.forCurrentOs()::matches) { DebayerModeResolver.resolveMode(headers[it]?.bayerPattern, false) }
        built.refusal?.let(::showError)
        return BlinkFrameSource(project.rig, project, stage, project.targetLabel ?: project.folder.name, stage.name.lowercase(),
            lights, layout.ignoredFolderNames.firstOrNull().orEmpty(), output, built.frames.associateBy { it.original.path })
            .also(::publish)
    }

    /**
     * Commits the lights blink [source] with the [verdicts] given to the frames it showed: rejected frames are moved aside
     * and recorded ([BlinkApplyJob]); those that can't be, stay.
     */
    suspend fun commitLightsBlink(source: BlinkFrameSource, verdicts: Map<Path, InboxMover.Verdict>) {
        val byLight = source.frames.mapNotNull { (path, frame) -> verdicts[frame.effectivePath]?.let { path to it } }.toMap()
        val rows = source.frames.filterKeys { byLight[it] == InboxMover.Verdict.REJECTED }.map { (path, frame) ->
            BlinkFrameRow(path, path.fileName.toString(), frame.original.dateObs, LightRemovalPlanner.planForLight(
                LightRemovalPlanner.LightRef(path, frame.original.objectName), frame.calibrated, source.rejectedFolder, source.folder, true))
        }
        val (moved, kept) = rows.partition { it.plan is RemovalPlan.Removal }
        BlinkApplyJob(CommitResult(source, kept, emptyList(), byLight), source, this, moved, "the ${source.sessionName} blink").runSuspend()
    }

    /** [project]'s masters and its light groups matched with them, as [calibrationPlan] works them out. */
    data class ProjectCalibration(val project: ProjectView, val masters: List<ResolvedMaster>, private val plan: List<Association>) {
        fun matches(): List<Association> = plan
    }

    fun calibrationFor(project: ProjectView): ProjectCalibration =
        calibrationPlan(project).let { (masters, plan) -> ProjectCalibration(project, masters, plan) }

    /** The calibration a blink commit re-lit, shown with its project's runs; null when there is none. */
    var calibration: ProjectCalibration? by mutableStateOf(null)
        private set

    fun publishCalibration(value: ProjectCalibration?) {
        calibration = value
    }

    /** The report of the last Inbox blink commit. */
    var reportText: String? by mutableStateOf(null)
        private set

    fun setReport(text: String) {
        reportText = text
    }

    fun clearStatus() = setStatus(null)

    /** Shows [text] as what the tab is busy with; null clears it. */
    fun setBusyText(text: String?) = setBusy(text)

    /** Runs [task] in the tab's scope. */
    private fun runTask(task: suspend () -> Unit) {
        scope.launch { task() }
    }

    /** Why the last rescan of the projects tree failed, after "Scan failed: "; null after one that succeeded. */
    var lastScanError: String? by mutableStateOf(null)
        private set

    /** True while [rescanProjects] runs. */
    private var scanningProjects = false

    /** Rescans the whole projects tree: null when a rescan is already running, false when it failed. */
    private suspend fun rescanProjects(): Boolean? {
        if (scanningProjects) return null
        scanningProjects = true
        return try {
            rescan(true)
            lastScanError = null
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            lastScanError = "Scan failed: ${e.message ?: e::class.simpleName}"
            false
        } finally {
            scanningProjects = false
        }
    }

    /** Sets the busy flag. */
    fun setBusy(busy: Boolean) { blinkBusy = busy }

    /** Posts [action]. */
    private fun postAction(action: CommitAction) { lastAction = action }

    /** Posts [update]. */
    private fun postUpdate(update: WindowUpdate) = publish(update)

    /** Reports [message] to the status line. */
    private fun report(message: String) = setStatus(message)

    /** Writes a line to the log. */
    private fun log(message: String) = appendOutput(message)

    /** The staging names already in use. */
    private fun namesInUse(): List<String> = emptyList()

    /** A copy of [pre]'s frames into [dest], the intake folder of [rig], as a scan of a download folder asks for it. */
    data class CopyRequest(
        val rig: RigView,
        val pre: ImportPreflight,
        val dest: Path,
        val overlay: Boolean,
        /** The files the intake folder held when the copy was asked for. */
        val totalFiles: Int,
    )

    /** Stages [request]'s frames into its intake folder under the processing gate, reports the outcome and rescans. */
    fun queueCopy(request: CopyRequest) = runTask {
        try {
            val staging = ProcessingGate.runSuspending("copying into ${request.rig.folder.name}") {
                withContext(Dispatchers.IO) { CopyProgressJob(request.pre.candidates.map { it.source }, request, this@BlinkReviewer).runSuspend() }
            }
            report("Copied ${staging.staged.size} file(s) into ${request.dest}; ${staging.alreadyImported.size} already imported, " +
                "${staging.refused.size} refused, ${staging.failed.size} failed.")
            (staging.refused.map { "${it.source.fileName}: ${it.reason}" } + staging.failed.map { "${it.source.fileName}: ${it.reason}" })
                .forEach(::appendLog)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            showError("Copying into ${request.dest} failed: ${e.message ?: e::class.simpleName}")
        }
        requestRescan(false)
    }

    class CopyProgressJob(
        private val paths: List<Path>,
        private val request: CopyRequest,
        private val blink: BlinkReviewer,
    ) {

        /**
         * Logs one line per progress callback with the running done/total count and the current
         * name.
         */
        suspend fun runSuspend(): ImportStaging = IntakeCopier.stageBatch(
            paths, request.dest,
            progress = { done, total, name ->
                blink.log("Copying ($done/$total) $name")
            },
        )
    }

    /** The tab's config, whose targets a completed project marks complete. */
    lateinit var model: AnalysisState

    /** A job of this tab, by the name its reports give it. */
    data class BlinkJob(val name: String)

    /** Marks [target] complete now and saves the tab's config; the save's error, or null. */
    fun markCompleteAndSave(target: TargetConfig): String? {
        val done = target.copy(completedAtUtc = Instant.now().toString())
        model.edit { config -> config.copy(targets = config.targets.map { if (it == target) done else it }) }
        return model.save()
    }

    fun reportSaveFailure(error: String, project: ProjectView) =
        setError("${project.folder.name} was not completed: its target could not be saved ($error).")

    fun applyState(state: FlatBlinkState?) = setState(state)

    /** What a stack job came to: ran (with the reason when it failed or was cancelled), or refused before anything ran. */
    sealed interface StackOutcome {
        data class Ran(val stack: StackSession, val reason: String?) : StackOutcome
        data class Refused(val reason: String) : StackOutcome
    }

    /** The stack of [project] as it was run: where its masters go, the request and each unit's resample factor. */
    data class StackSession(
        val project: ProjectView,
        val destination: Path,
        val request: StackRunRequest,
        val resamples: Map<StackUnit, Int>,
    )

    /**
     * Stacks [project] with this tab's system's stacking settings and engine, on the selected
     * processing server when one is set, else here; units the answer does not allow are not
     * rebuilt from fewer frames. [targets] and [pixelScale] seed the plate solve of the masters.
     * The returned session receives the run's lines.
     */
    fun stack(
        project: ProjectView,
        targets: List<PlateSolveHint.TargetCenter>,
        pixelScale: Double?,
        answer: ThinningPlanner.Answer = ThinningPlanner.Answer(emptySet()),
    ): RunSession {
        val rig = project.rig
        val recorded = rig.index.stackedLights[project.folder.id?.lowercase() ?: project.folder.name]?.masters.orEmpty()
        val settings = ProcessingSettingsStore.getStackingSettings(imagingSystem)
        val engine = ProcessingSettingsStore.getProcessingPipeline()
        val resample = ProcessingSettingsStore.getIntegerResampling(imagingSystem)
        val destination = stackedPath(project.folder, rig.index.stackedSubfolder)
        val frames = Ref.ObjectRef<List<FrameHeader>>().apply { element = emptyList() }
        val settingsMap = Ref.ObjectRef<Map<String, String>>().apply { element = emptyMap() }
        val recorder = Ref.ObjectRef<StackResultRecorder?>()
        val outputRef = Ref.ObjectRef<Path?>()
        return launchRun("Stack", "Stacking", project) { session ->
            val outcome = StackingRunTask(project, project.folder.path, RemotePeerStore.getSelectedPeer(), this@BlinkReviewer, false,
                destination, session, settings, { resample }, emptyMap(), engine, recorded.associateBy { it.unit },
                project.rejectedLights.mapNotNullTo(HashSet()) { it.dateObs?.toEpochMilli() }, answer, Ref.ObjectRef(), frames,
                settingsMap, recorder, outputRef, localExecutor(), true, targets, pixelScale, 0, LinkedHashSet(), recorded).runSuspend()
            when (outcome) {
                is StackOutcome.Refused -> reportFailure(session, outcome.reason)
                is StackOutcome.Ran -> {
                    outcome.reason?.let { reportFailure(session, "Stacking ${project.folder.name}: $it") }
                    StackRunCompletion(recorder, this@BlinkReviewer, project.folder.path, frames, settingsMap, outcome.stack,
                        session, project, settings, engine, destination, outputRef).runSuspend()
                }
            }
        }
    }

    /** This machine's executor over the configured executables and folders; it runs under [ProcessingGate]. */
    private fun localExecutor() = LocalJobExecutor(ProcessingSettingsStore.getPixInsightExePath(), ProcessingSettingsStore.getSirilExePath(),
        ProcessingSettingsStore.getWorkingFolderPath(), ProcessingSettingsStore.getDataFolderPath(), ProcessingGate)

    /**
     * Starts [job] on [project] in the tab's scope with a new session titled [title]: a failure ends
     * the session with "[doing] <project> failed: why", and the session settles when the job ends.
     */
    private fun launchRun(title: String, doing: String, project: ProjectView, job: suspend (RunSession) -> Unit): RunSession {
        val session = RunSession("$title ${project.folder.name}\u2026", false, project.folder.path.toString(), false, null, null, null, null)
        scope.launch {
            runningLabel = "${doing.lowercase()} ${project.folder.name}"
            try {
                job(session)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                reportFailure(session, "$doing ${project.folder.name} failed: ${e.message ?: e::class.simpleName}")
            } finally {
                runningLabel = null
                session.settle(false) {}
                onFinished()
            }
        }
        return session
    }

    /** Ends [session] as [outcome] says, with [done] as its headline and the tab's status when the engine ran. */
    private fun reportOutcome(session: RunSession, outcome: RunOutcome, failed: String, done: (List<FrameResult>) -> String) {
        when (outcome) {
            is RunOutcome.NotStarted -> reportFailure(session, outcome.reason)
            is RunOutcome.Failed -> reportFailure(session, "$failed failed: ${outcome.reason}")
            is RunOutcome.Cancelled -> session.cancelled = true
            is RunOutcome.Completed, is RunOutcome.FinishedUnparsed -> {
                val text = done((outcome as? RunOutcome.Completed)?.result?.frames.orEmpty())
                session.headline = text
                showStatus(text)
            }
        }
        requestRescan(false)
    }

    /** Masters picked by hand (the library tree) for a light group's missing match, by group and kind. */
    var pickedMasters: Map<Pair<LightGroupKey, FrameKind>, ResolvedMaster> by mutableStateOf(emptyMap())

    /** The light groups calibrated anyway although a master is missing. */
    var anywayGroups: Set<LightGroupKey> by mutableStateOf(emptySet())

    /** Whether [g]'s light group is calibrated anyway, with the masters it has. */
    fun calibrateAnyway(g: Association): Boolean = g.group.key in anywayGroups

    /**
     * [g] with the masters picked by hand for its group in place of the matcher's, each one noted
     * in [Association.pinnedKinds] and filling its gap: a dark or a bias fills the dark-or-bias gap.
     */
    fun withPicks(g: Association): Association = listOf(FrameKind.BIAS, FrameKind.DARK, FrameKind.FLAT).fold(g) { a, kind ->
        val choice = pickedMasters[g.group.key to kind]?.let { MasterChoice(it, listOf("chosen by hand")) } ?: return@fold a
        val filled = if (kind == FrameKind.FLAT) setOf(FrameKind.FLAT) else setOf(FrameKind.BIAS, FrameKind.DARK)
        when (kind) {
            FrameKind.BIAS -> a.copy(bias = choice)
            FrameKind.DARK -> a.copy(dark = choice)
            else -> a.copy(flat = choice)
        }.copy(gaps = a.gaps.filter { it.kind !in filled }, pinnedKinds = a.pinnedKinds + kind)
    }

    /** The masters [project] can use, its own and its rig library's, and its light groups matched with them ([CalibrationMatcher]). */
    fun calibrationPlan(project: ProjectView): Pair<List<ResolvedMaster>, List<Association>> {
        val rig = project.rig
        val library = mastersIn(FrameCollector(PlatformSelector.forCurrentOs(), PersistentHeaderCache.load(rig.folder, rig.index)),
            rig.folder.path.resolve(rig.index.libraryFolder), FileLocation.LIBRARY, rig.folder.path)
        val masters = library + project.localMasters
        return masters to CalibrationMatcher.planAll(project.lights, masters, rig.index.matchFlatsOnRotation,
            ProcessingSettingsStore.getProcessingPipeline().masterFormat)
    }

    /**
     * Calibrates [project]'s lights into its output folder with the masters that fit each light
     * group among its own and the rig library's ([calibrationPlan]) or were picked by hand, this
     * tab's system's engine and cosmetic correction, on the selected processing server when one is
     * set, else here. A group that still misses a master is left out unless it is calibrated anyway.
     * The returned session receives the run's lines.
     */
    fun calibrate(project: ProjectView): RunSession {
        val rig = project.rig
        val engine = ProcessingSettingsStore.getProcessingPipeline()
        val outputRoot = project.folder.path.resolve(rig.index.outputSubfolder)
        return launchRun("Calibrate", "Calibrating", project) { session ->
            val plan = withContext(Dispatchers.IO) { calibrationPlan(project).second.map(::withPicks) }
            for (gap in plan.flatMap { it.gaps }.distinct()) session.onWarning("${gap.kind.name.lowercase()}: ${gap.detail}")
            val associations = plan.filter { it.hasNoGaps || calibrateAnyway(it) }
            if (associations.isEmpty()) return@launchRun reportFailure(session, StatusMessages.nothingToCalibrateNotice(project.folder.name))
            val result = withContext(Dispatchers.IO) {
                val jobs = associations.map {
                    CalibrationJob(it.group.lights.map { light -> light.path }, it.bias?.master?.header?.path, it.dark?.master?.header?.path,
                        it.flat?.master?.header?.path, it.group.key.filter, binning = it.group.key.binning)
                }
                val request = CalibrateRequest(engine, jobs, outputRoot, CosmeticSource.FromSettings(ProcessingSettingsStore.getCosmeticCorrectionSettings(imagingSystem)),
                    create(rig.folder, rig.index), project.folder.name, LightCheckMode.Check(emptySet()), project.folder.id,
                    integerResample = ProcessingSettingsStore.getIntegerResampling(imagingSystem))
                val executor: RunExecutor = RemotePeerStore.getSelectedPeer()?.let {
                    RemoteJobClient(it.host, it.port, it.token, ProcessingSettingsStore.getDataFolderPath(), RemotePeerRegistry.clientFor(it.id))
                } ?: localExecutor()
                ProcessingGate.runSuspending("calibrating ${project.folder.name}") { executor.execute(request, session) { session.job.isCancelled } }
            }
            reportOutcome(session, result.outcome, "Calibrating ${project.folder.name}") { frames ->
                "${engine.label} calibrated ${frames.count { it.ok }} of ${frames.size} light(s) of ${project.folder.name}; " +
                    "${result.move?.moved?.size ?: 0} file(s) moved into $outputRoot."
            }
        }
    }

    /**
     * Builds the masters of [project]'s calibration subs (its Calibration folder): one master per
     * group of like subs ([CalibrationPlanner]), flats calibrated by the bias or dark-flat that fits,
     * in one PixInsight script or one Siril job each, into the rig library. The returned session
     * receives the run's lines.
     */
    fun buildMasters(project: ProjectView): RunSession {
        val rig = project.rig
        val engine = ProcessingSettingsStore.getProcessingPipeline()
        return launchRun("Build masters of", "Building the masters of", project) { session ->
            val outcome = withContext(Dispatchers.IO) {
                val collector = FrameCollector(PlatformSelector.forCurrentOs(), PersistentHeaderCache.load(rig.folder, rig.index))
                val subs = collector.collect(listOf(calibrationPath(project.folder)), rig.folder.path).headers.filter { !it.isMaster }
                val library = mastersIn(collector, rig.folder.path.resolve(rig.index.libraryFolder), FileLocation.LIBRARY, rig.folder.path)
                val plan = CalibrationPlanner.plan(subs, library + project.localMasters, ZoneId.systemDefault(),
                    clusterRotation = rig.index.matchFlatsOnRotation, format = engine.masterFormat)
                for (group in plan.groups) group.blocked?.let { session.onWarning("${group.proposedFileName}: $it") }
                val groups = plan.groups.filter { it.isUnblocked }
                if (groups.isEmpty()) RunOutcome.NotStarted("${project.folder.name} has no calibration subs to build masters from.")
                else ProcessingGate.runSuspending("building the masters of ${project.folder.name}") {
                    runMastersFor(rig, groups, localExecutor(), engine, session)
                }
            }
            reportOutcome(session, outcome, "Building the masters of ${project.folder.name}") { frames ->
                "${engine.label} built ${frames.count { it.ok }} of ${frames.size} master(s) of ${project.folder.name} into ${rig.index.libraryFolder}."
            }
        }
    }

    /**
     * Records a finished stack of the project in [folder]: the Markdown log beside its masters,
     * with [settings] as its settings lines, and the masters built over [frames] in the rig's index.
     */
    fun recordResult(
        folder: Path,
        result: StackRunResult?,
        frames: List<FrameHeader>,
        settings: Map<String, String>,
        stack: StackSession,
        session: RunSession,
    ) {
        result ?: return
        val project = stack.project
        val request = stack.request
        val context = StackLogContext(project.folder.name, project.rig.folder.name, request.engine.label, null,
            stack.destination.toString(), request.runDir.toString(), "Run folder", AppVersion.version, null,
            settings.map { (stage, text) -> "$stage \u2014 $text" }, emptyList())
        val log = stack.destination.resolve(StackLogReport.fileName(result.startedAt))
        runCatching { Files.createDirectories(stack.destination); Files.writeString(log, StackLogReport.render(result, context)) }
            .onSuccess { session.logFile = log }
            .onFailure { session.onWarning("The stacking log could not be written to $log: ${it.message ?: it::class.simpleName}") }
        val stackedAt = result.finishedAt ?: Instant.now().toString()
        val built = request.groups.flatMap { group ->
            StackedMasterRecord.buildStacked(group.planned, result.masters.filter { it.group == group.label },
                result.ledger.filter { it.group == group.label }, emptyMap(), stack.resamples, request.settings.drizzle, folder, stackedAt).entries
        }
        if (built.isEmpty()) return
        val plan = StackIngestPlan.create(project.rig.folder, project.rig.index.rigId, project.folder.id, folder, project.folder.name,
            request, stack.destination, request.engine.label, request.settings, emptyList(), AppVersion.version, emptyMap(), stack.resamples)
        val dates = frames.mapNotNullTo(HashSet()) { it.dateObs?.toEpochMilli() }
        RemoteIngest.recordStackIndex(plan, dates, built, stackedAt)?.let { session.onWarning("Stacked masters: $it") }
    }

    /**
     * Reports a finished stack of [project]: how many masters [engine] wrote into [destination];
     * the run folder's intermediate frames are deleted unless [settings] keep them. Then rescans.
     */
    fun finishStack(
        project: ProjectView,
        folder: Path,
        settings: StackingSettings,
        engine: CalibrationTool,
        destination: Path,
        result: StackRunResult?,
        runDir: Path?,
        session: RunSession,
    ) {
        val masters = result?.masters.orEmpty()
        val text = "${engine.label} stacked ${masters.count { it.ok }} of ${masters.size} master(s) of ${project.folder.name} into $destination."
        if (runDir != null && !settings.keepIntermediates) cleanup(runDir)
        session.headline = text
        appendOutput(text)
        showStatus(text)
        requestRescan(false)
    }


    /** The folder of the rig's calibration library that holds masters of [kind]. */
    fun folderFor(kind: FrameKind): String = LibraryFiles.kindLabelTitle(kind)

    /** True when [a] and [b] hold the same bytes. */
    fun sameFile(a: Path, b: Path): Boolean = Files.mismatch(a, b) == -1L

    /** A free name in [dir] for [master]'s file: its name with " 2", " 3", … before the extension. */
    fun targetFor(dir: Path, master: ResolvedMaster): Path {
        val name = master.header.path.fileName.toString()
        val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        val taken = Files.list(dir).use { files -> files.map { it.fileName.toString().removeSuffix(extension) }.toList() }
        return dir.resolve(uniqueName(name.removeSuffix(extension), taken) + extension)
    }

    /** Moves [master] of a project of [rig] into the rig's calibration library, under its kind's folder. */
    fun moveToLibrary(rig: RigView, master: ResolvedMaster) = runTask {
        setStatus("Moving ${master.header.path.fileName} to the library\u2026")
        val target = rig.folder.path.resolve(rig.index.libraryFolder).resolve(folderFor(master.calibration))
        ImportFileTask(master, rig, this, target).runSuspend()
    }

    // Check layout and Adopt layout of a rig's projects (ui/CheckLayoutTask, ui/AdoptLayoutTask, ui/pages/RigLayout).

    /** A project's last layout check: what PanelMigrationPlanner.checkLayout found for it. */
    data class ProjectEntry(val project: ProjectView, val result: PanelMigrationPlanner.MigrationResult) {
        /** The check as one line. */
        val text: String get() = when (result) {
            is PanelMigrationPlanner.MigrationResult.UpToDate -> result.reason
            is PanelMigrationPlanner.MigrationResult.Refused -> result.reason
            is PanelMigrationPlanner.MigrationResult.CanMigrate ->
                "${result.moves.size} calibrated frame(s) go into panel folders; ${result.unplaceable.size} have no panel."
            is PanelMigrationPlanner.MigrationResult.LostFrames ->
                PanelMigrationPlanner.describeLosses(result.losses).joinToString("; ") + "."
        }
    }

    /** The layout checks made, one a project folder. */
    var layoutChecks: List<ProjectEntry> by mutableStateOf(emptyList())
        private set

    fun addEntry(entry: ProjectEntry) {
        layoutChecks = layoutChecks.filter { it.project.folder.path != entry.project.folder.path } + entry
    }

    /** Saves [rig]'s index as [change] makes it and scans again; a failed save shows as the error. */
    suspend fun rebuildRig(rig: RigView, change: (ProcessingIndex) -> ProcessingIndex) {
        val error = withContext(Dispatchers.IO) { RigIndexStore.saveIndex(rig.folder, change(RigIndexStore.load(rig.folder).index)) }
        if (error == null) refresh() else setError("${rig.folder.name}'s index could not be saved ($error).")
    }

    /**
     * An adoption of the managed layout by [project]'s rig: each project folder of [pathMap] moves into the
     * status folder it maps to, under the name [renames] gives it (else its own); [removals] are deleted once empty.
     */
    data class Plan(
        val project: RigView,
        val layout: InboxRouting.RigLayout,
        val renames: Map<Path, String>,
        val removals: List<Path>,
        val pathMap: Map<Path, Path>,
    )

    /** Logs [text] under [job], the job it reports on. */
    fun report(text: String, job: String) { logLines = logLines + "$job: $text" }

    fun refreshNow() = refresh()

    fun showNotice(text: String) = setStatus(text)

    /** [path] for display: as [FolderScans.describe] names a loaded project's folder, else the path itself. */
    fun describeFolder(path: Path): String =
        (primaryViews + secondaryViews).firstOrNull { it.folder.path == path }
            ?.let { FolderScans.describe(it.folder) }
            ?: path.toString()

    private class BlinkApplyJob(
        private val session: CommitResult,
        private val target: BlinkFrameSource,
        private val reviewer: BlinkReviewer,
        private val rejected: List<BlinkFrameRow>,
        private val blinkLabel: String,
    ) {
        suspend fun runSuspend() {
            val rejectedList = ArrayList<String>()
            val movedList = ArrayList<String>()
            val calibratedCopies = LinkedHashSet<String>()
            // Ids of session rows, passed both to the reject move and to the verdict rewrite.
            val acceptedIds = HashSet<Path>()
            for (row in session.rows) {
                acceptedIds.add(row.path)
            }

            val stamp = ARCHIVE_STAMP.formatter.format(Instant.now())
            val timeText = BlinkRejectionStore.formatInstant(Instant.now())
            try {
                // Light dates are recorded only for calibrated frames whose project is still
                // found.
                if (target.stage == FrameStage.CALIBRATED) {
                    val projectForAccept =
                        reviewer.findProjectView(target.project.folder)
                    if (projectForAccept != null) {
                        val acceptedDates = ArrayList<Instant?>()
                        for (handle in target.frames.keys) {
                            val prof = target.frames.get(handle)
                            // A frame with no profile adds null, so the list stays one entry per
                            // frame.
                            acceptedDates.add(if (prof == null) null else prof.original?.dateObs)
                        }
                        reviewer.recordLightDates(projectForAccept, acceptedDates)
                    }
                }
                if (!rejected.isEmpty()) {
                    // Moves run only when something was rejected, and only one gated job at a
                    // time.
                    ProcessingGate.runExclusive(
                        "blinking " + target.targetName,
                        {
                            reviewer.moveBlinkRejects(
                                rejected,
                                calibratedCopies,
                                stamp,
                                blinkLabel,
                                target,
                                rejectedList,
                                movedList,
                                timeText,
                                acceptedIds,
                            )
                        },
                    )
                }
                // Verdict rewrite runs under the session lock; a non-null result is the error text.
                val draftError: String? = reviewer.sessionLock().withLock {
                    withContext(Dispatchers.IO) { BlinkDraftWriteLambda(target, session, acceptedIds).runSuspend() }
                }
                val builder = StringBuilder()
                builder.append("Blinked ")
                builder.append(target.targetName)
                builder.append("'s ")
                builder.append(target.sessionName)
                builder.append("\\: ")
                if (rejected.isEmpty()) {
                    builder.append("nothing rejected, nothing moved")
                } else {
                    builder.append(
                        rejectedList.size.toString() + " rejected — originals moved to "
                                + target.rejectedFolder + "\\",
                    )
                    if (!calibratedCopies.isEmpty()) {
                        builder.append(
                            ", calibrated copies " + java.lang.String.join("; ", calibratedCopies),
                        )
                    }
                }
                builder.append("; " + session.getAcceptedCount() + " accepted left in place.")
                // The re-lit note appears only when masters exist and at least one frame was
                // actually rejected.
                if (!session.masters.isEmpty() && !rejectedList.isEmpty()) {
                    builder.append(" Stack is re-lit for " + session.masters.size + " master(s) that integrated a rejected frame.")
                }
                if (!rejectedList.isEmpty()) {
                    builder.append(" The Targets page count changes only when you apply the review that follows.")
                }
                if (!session.rows.isEmpty()) {
                    builder.append('\n')
                    builder.append(
                        session.rows.stream()
                            .map { row -> describeFrame(row) }
                            .collect(java.util.stream.Collectors.joining("\n")),
                    )
                }
                if (!movedList.isEmpty()) {
                    builder.append('\n')
                    builder.append(java.lang.String.join("\n", movedList))
                }
                // A failed verdict rewrite is appended to the summary and does not abort it.
                if (draftError != null) {
                    builder.append("\nYour blink verdicts could not be rewritten: $draftError")
                }
                val summary = builder.toString()
                reviewer.setBlinkSummary(summary)
                reviewer.setBlinkStatus(summary)
                if (!rejected.isEmpty()) {
                    reviewer.refreshBlinkWindow()
                    val blinkProject =
                        reviewer.findProjectView(target.project.folder)
                    val blinkCalibration =
                        if (blinkProject == null) null else reviewer.calibrationFor(
                            blinkProject,
                        )
                    // Null is published when the project or its calibration is missing, or when
                    // the calibration has no matches.
                    reviewer.publishCalibration(
                        if (!(if (blinkCalibration == null) true else blinkCalibration.matches()
                                .isEmpty())
                        ) blinkCalibration else null,
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of the cancel being
                // reported as a failed blink commit.
                if (e is CancellationException) throw e
                // Falls back to the exception's class name when it has no message.
                val detail = if (e.message == null) e::class.simpleName else e.message
                reviewer.setBlinkError(
                    StatusMessages.blinkCommitFailedNotice(detail.toString()),
                )
            } finally {
                // Runs on success, on failure and on cancellation, so the pending note is always
                // cleared.
                reviewer.setBlinkNote(null)
            }
        }

        private fun describeFrame(row: BlinkFrameRow): CharSequence {
            // Every session row must carry a Refused plan. A null or other plan throws inside the
            // try above and ends as a blink-commit failure notice.
            return row.label + ": " + (row.plan!! as RemovalPlan.Refused).reason
        }
    }
}

/** The masters in [folder], found at [location], their keys resolved from their headers and file names. */
internal fun mastersIn(collector: FrameCollector, folder: Path, location: FileLocation, rig: Path): List<ResolvedMaster> =
    collector.collect(listOf(folder), rig).headers.filter { it.isMaster }.map {
        FrameRecordBuilder.build(it, location, rig, ToleranceLookup(emptyList()), null, null, AliasTable.empty(), CameraControls())
    }

/**
 * Builds the inbox route plan from every project's folder, target and ranking facts, together
 * with the targets the staged frames' OBJECT hints are matched against.
 */
class ProcessingBuildJob(
    private val projects: List<ProjectView>,
    private val rigLayout: InboxRouting.RigLayout,
    private val index: ProcessingIndex,
    private val staging: ImportStaging,
    private val targets: List<ProjectMatcher.TargetRef>,
    private val reservations: List<ReservationConfig> = emptyList(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    suspend fun runSuspend(): InboxRouting.RoutePlan {
        val allFolders = projects.map { it.folder }
        // If two projects share a folder, the later one's target and facts win.
        val projectNamesByFolder = projects.mapNotNull { p -> p.match.targetKey?.let { p.folder to it } }.toMap()
        val factsByFolder = projects.associate {
            it.folder to TargetRanking.factsOf(it.folder, index, it.lights.size)
        }
        // getValue throws for a folder that is not among projects.
        val factsFor: (ProjectFolder) -> TargetRanking.Facts = {
            factsByFolder.getValue(it)
        }
        return InboxRouting.buildRoutePlan(
            staging, allFolders, projectNamesByFolder, targets,
            rigLayout, factsFor, reservations = reservations, zone = zone,
        )
    }

}
