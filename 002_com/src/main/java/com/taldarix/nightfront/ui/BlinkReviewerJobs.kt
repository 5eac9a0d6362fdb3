package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.ArchivePlanner
import com.taldarix.nightfront.processing.ArchivedFlatSet
import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.BlinkSettings
import com.taldarix.nightfront.processing.CalibrationFrame
import com.taldarix.nightfront.processing.CalibrationLookup
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CandidateFile
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.DraftResult
import com.taldarix.nightfront.processing.EmptyCopyCleaner
import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FlatArchive
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.FolderScans
import com.taldarix.nightfront.processing.FolderSnapshot
import com.taldarix.nightfront.processing.FrameArchive
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.FrameScan
import com.taldarix.nightfront.processing.FrameScanner
import com.taldarix.nightfront.processing.FrameStage
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.HeaderComparison
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.IntermediateCleaner
import com.taldarix.nightfront.processing.InputModels.ProcessingInput
import com.taldarix.nightfront.processing.IntakeCopier
import com.taldarix.nightfront.processing.LeftoverFolder
import com.taldarix.nightfront.processing.LibraryReview
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.LightRemovalPlanner.RemovalPlan
import com.taldarix.nightfront.processing.LightsBlinkAssembler
import com.taldarix.nightfront.processing.LightsBlinkFrame
import com.taldarix.nightfront.processing.MasterArchiver
import com.taldarix.nightfront.processing.MasterGroup
import com.taldarix.nightfront.processing.MasterPlan
import com.taldarix.nightfront.processing.ObjectFolderScan
import com.taldarix.nightfront.processing.PersistentHeaderCache
import com.taldarix.nightfront.processing.PhotometryGate
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.PlatformSelector
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMerger
import com.taldarix.nightfront.processing.ProjectNameCheck
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.RejectedFlatMover
import com.taldarix.nightfront.processing.RemoteJobMarker
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.create
import com.taldarix.nightfront.processing.RulingFolderTidier
import com.taldarix.nightfront.processing.RunDirectoryScanner
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.StagingMover
import com.taldarix.nightfront.processing.ScanResult.ItemResult
import com.taldarix.nightfront.processing.SessionScan
import com.taldarix.nightfront.processing.StackedMaster
import com.taldarix.nightfront.processing.TargetNameResolver
import com.taldarix.nightfront.processing.TargetRanking
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.processing.TransitFolderRecord
import com.taldarix.nightfront.processing.TransitWindows
import com.taldarix.nightfront.processing.profileFolder
import com.taldarix.nightfront.processing.resolveBelow
import com.taldarix.nightfront.processing.resolveChild
import com.taldarix.nightfront.processing.resolveFolder
import com.taldarix.nightfront.processing.resolveIntakeDir
import com.taldarix.nightfront.processing.resolveNamed
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.MastersRequest
import com.taldarix.nightfront.remote.RemoteJobClaims
import com.taldarix.nightfront.remote.RemoteJobClient
import com.taldarix.nightfront.remote.RemoteTabManager
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The pieces of BlinkReviewer that nothing in the program calls yet (job classes no one constructs,
// methods no caller reaches), moved here unchanged so that BlinkReviewer itself compiles.

suspend fun BlinkReviewer.collectReviewItems(plan: Plan, input: ProcessingInput): Set<String> {
    // Any other plan or input kind has nothing to review, so the result is an empty set.
    if (plan !is Plan.FolderScan || input !is ProcessingInput.InputSpec) return emptySet()
    return withContext(Dispatchers.IO) {
        val scans = FolderScans.scan(plan.folders, input.lightsFolder, plan.filter).filterIsInstance<ItemResult>()
        // LinkedHashSet keeps entries in scan order and drops duplicate entries.
        val items = LinkedHashSet<String>()
        for (scan in scans) {
            items += toEntry(scan)
        }
        items
    }
}

private class VerdictSortJob(
    private val rows: List<RejectedFrame>,
    private val reviewer: BlinkReviewer,
    private val calibratedCopies: LinkedHashSet<String>,
    private val stamp: String?,
    private val timeText: String,
    private val target: String,
    private val skipped: MutableList<String?>,
    private val failed: MutableList<String?>,
) {
    suspend fun runSuspend() {
        for (u in rows) {
            // Each row must hold a Movable plan and the stamp must be non-null, or this throws
            // before any move.
            val plan = u.plan!! as RemovalPlan.Removal
            // Skipped moves record the frame id and failed moves record the reason. Any other
            // result adds nothing.
            when (val p = reviewer.moveRejectedFrame(
                u.getId(),
                plan,
                calibratedCopies,
                stamp!!,
                timeText,
                target,
            )) {
                is MoveResult.MoveSkipped -> skipped.add(u.getId())
                is MoveResult.MoveFailed -> failed.add(p.message)
            }
        }
    }
}

/**
 * Archives every group of [groups] into [target]. A group that throws only
 * adds an error line to the tally; the remaining groups still run, and the
 * earlier rejected flats are retried last.
 */
private suspend fun BlinkReviewer.archiveGroups(
    onFiled: ((Path) -> Unit)?,
    paths: List<Path>,
    rigs: List<RigView>,
    groups: List<MasterGroup>,
    target: RigView,
    replaceExisting: Boolean,
    headerOf: (Path) -> FrameHeader,
    flatPlan: FlatArchive.Plan,
    flatsAsMaster: Boolean,
): ArchiveTally = withContext(kotlinx.coroutines.Dispatchers.IO) {
    val stamp = ARCHIVE_STAMP.formatter.format(Instant.now())
    // One set is shared by every group and by the retry, so all of them see which paths were
    // already handled in this run.
    val seen = mutableSetOf<Path>()
    // Without a caller-supplied callback every filed path is recorded under this run's stamp.
    val report = onFiled ?: { path: Path -> recordArchived(path, stamp) }
    // Computed once for the whole run, not per group.
    val archived = archivedNames(paths, rigs)
    var tally = ArchiveTally()
    for (group in groups) {
        val part = try {
            if (flatsAsMaster && group.kind == FrameKind.FLAT) {
                archiveFlatGroup(target, group, flatPlan, seen)
            } else {
                archiveGroup(target, group, replaceExisting, seen, report, archived)
            }
        } catch (e: Exception) {
            // When the exception has no message, its class name stands in, so each error line
            // still says what went wrong.
            ArchiveTally(errors = listOf("${group.label}: ${e.message ?: e::class.simpleName}"))
        }
        tally = tally.merge(part)
    }
    // The retry runs even when some groups above failed, and its own failure adds one error
    // line instead of discarding the tally already gathered.
    val retried = try {
        retryRejectedFlats(
            target,
            replaceExisting,
            seen,
            headerOf,
            report,
            archived,
            if (flatsAsMaster) flatPlan else null,
        )
    } catch (e: Exception) {
        ArchiveTally(errors = listOf("retrying earlier rejected flats: ${e.message ?: e::class.simpleName}"))
    }
    tally.merge(retried)
}

/**
 * The one-click Archive action: refused while a remote job holds one of
 * [rigs]; otherwise rescans the projects tree, plans from the fresh review
 * and files each planned group into the one serving library holding all of
 * its files.
 */
fun BlinkReviewer.archiveReviewed(
    jobId: String,
    claims: List<RemoteJobClaims.Claim>,
    selected: Set<String>,
    verdicts: Map<String, String>,
    targets: List<RigView>,
    rigs: List<RigView>,
) {
    runTask {
        // Both job checks come before the rescan, so a blocked archive leaves the projects
        // tree untouched.
        if (blockedByClaims(jobId, claims)) {
            return@runTask
        }
        val busy = withContext(kotlinx.coroutines.Dispatchers.IO) {
            rigs.firstNotNullOfOrNull { rig -> RemoteJobMarker.blockingReason(jobId, rig.folder.root) }
        }
        if (busy != null) {
            showStatus(busy)
            return@runTask
        }
        // null: a scan was already running; false: the rescan failed.
        val rescanned = rescanProjects()
        if (rescanned == null) {
            showStatus(
                "Nothing archived \u2014 a scan of the projects tree was already running. Review again when it finishes.",
            )
            return@runTask
        }
        if (!rescanned) {
            showStatus(
                "Nothing archived \u2014 the rescan failed: " +
                    (lastScanError?.removePrefix("Scan failed: ") ?: "no reason was reported"),
            )
            return@runTask
        }
        // The review is taken only after a successful rescan, so the plan never rests on stale
        // files.
        val review = libraryReview()
        if (review == null) {
            showStatus("Nothing archived \u2014 the library could not be reviewed.")
            return@runTask
        }
        val plan = ArchivePlanner.plan(selected, review, verdicts)
        val results = withContext(kotlinx.coroutines.Dispatchers.IO) {
            plan.entries.map { entry ->
                val serving = servingLibraryOf(entry.group.files)
                // A group whose files span libraries, or lie outside any serving library, gets
                // a failed outcome with nothing moved, while the other groups are still
                // archived.
                entry.group to if (serving == null) {
                    MasterArchiver.Outcome(
                        false,
                        emptyList(),
                        listOf("Not archived (nothing moved): its files are not all inside one serving library"),
                    )
                } else {
                    MasterArchiver.archive(serving.second, entry.group, entry.selection)
                }
            }
        }
        // An empty target list or a missing library name falls back to the default label.
        val libraryName = targets.firstOrNull()?.index?.libraryName ?: "Calibration Library"
        val summary = ArchivePlanner.summarize(libraryName, results, plan.skipped)
        showStatus(summary)
        showArchiveBanner(summary)
        reloadReview()
    }
}

/** Runs calibration for [rig] over [frames] off the calling thread. */
private suspend fun BlinkReviewer.calibrate(rig: RigView, frames: List<CalibrationFrame>): CalibrationRun.Outcome =
    withContext(kotlinx.coroutines.Dispatchers.IO) {
        CalibrationRun.run(CalibrationRun.Request(rig.folder, frames))
    }

/** Build the object request for one project on one rig. */
private suspend fun BlinkReviewer.prepareObjects(
    project: ProjectView,
    rig: RigView,
    names: ProjectObjectNames,
    objectNames: List<String>,
) = withContext(Dispatchers.IO) {
    ObjectFolderScan.scan(
        ObjectFolderScan.Request(
            resolveFolder(project.folder, rig.layout.lightsFolder),
            resolveNamed(project.folder, rig.layout.masterFolder),
            names,
            objectNames,
            FolderSnapshot.of(resolveBelow(project.folder, rig.layout.calibrationFolder)),
            FolderSnapshot.of(profileFolder(rig.folder)),
        ),
    )
}

/** Names of linked projects other than this one's own folder. */
private suspend fun BlinkReviewer.collectExcludedNames(
    layout: InboxRouting.RigLayout,
    project: ProjectView,
    folderName: String,
    rig: RigView,
) = withContext(Dispatchers.IO) {
    // Paths are normalized before comparing, so "a/./b" and "a/b" both count as this project
    // and are excluded.
    val otherNames = ProjectNameCheck.listLinkedProjects(layout)
        .filter { it.path.normalize() != project.folder.path.normalize() }
        .map { it.name }
        .toSet()
    DraftResult.build(
        DraftResult.Request(
            project.folder,
            folderName,
            layout,
            otherNames,
            FolderSnapshot.of(resolveBelow(project.folder, rig.layout.calibrationFolder)),
            FolderSnapshot.of(profileFolder(rig.folder)),
        ),
    )
}

/**
 * Lists archived frames and scans every rig; a failing rig adds an entry to [errors].
 * Night groups are built only when [errors] is empty.
 */
private suspend fun BlinkReviewer.scanRigs(
    rigs: List<RigView>,
    errors: MutableList<String>,
    zone: ZoneId,
    windows: List<TransitWindows.Window>,
    names: Map<String, String>,
) = withContext(Dispatchers.IO) {
    // A rig whose scan folder cannot be listed contributes no archived frames and adds no
    // entry to errors.
    val archived = rigs.flatMap { rig ->
        runCatching {
            FrameArchive.listFrames(resolveFolder(rig.folder, rig.layout.scanFolder))
        }.getOrDefault(emptyList())
    }
    // A failing rig is dropped from outcomes and reported once in errors, so the remaining
    // rigs still scan.
    val outcomes = rigs.mapNotNull { rig ->
        runCatching {
            val cache = PersistentHeaderCache.load(rig.folder, rig.layout)
            scanFunction(
                rig.folder,
                resolveFolder(rig.folder, rig.layout.scanFolder),
                FrameScanner.scan(
                    rig.folder,
                    windows + TransitFolderRecord.forFolder(rig.folder, zone),
                    names::get,
                ).map { it.file },
                cache,
                rig.layout,
            ).also {
                // Only persist the cache when new headers were read.
                if (it.headersRead > 0) {
                    cache.save(rig.folder, rig.layout)
                }
            }
        }.onFailure {
            errors.add(errorEntry(rig.folder.path, it))
        }.getOrNull()
    }
    // Archived frames are returned even when some rig failed, but night groups are null then,
    // so a partial merge is never grouped.
    archived to (if (errors.isEmpty()) SessionScan.groupNights(SessionScan.Outcome.merge(outcomes), zone) else null)
}

/**
 * Lowercasing with Locale.ROOT makes the order case-insensitive and independent of the default
 * locale: "m42" sorts before "NGC7000", which a plain sort would reverse.
 */
private fun BlinkReviewer.sortedObjects(entries: List<ObjectEntry>) = entries.sortedBy { it.name.lowercase(Locale.ROOT) }

class RemoveFramesTask(
    private val session: RunSession,
    private val reviewer: BlinkReviewer,
    private val verdicts: List<FrameVerdict>,
    private val lightRefs: List<LightRemovalPlanner.LightRef>,
    private val ignoredFolder: String?,
    private val path: Path,
    private val copyOnly: Boolean,
    private val projectView: ProjectView
) {

    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val removedVerdicts = ArrayList<FrameVerdict>()
            val messages = ArrayList<String>()
            val copyNames = LinkedHashSet<String>()
            val removedSourceIds = LinkedHashSet<Path>()
            // One stamp is taken per run, so every frame moved in this call gets the same
            // value.
            val stamp = ARCHIVE_STAMP.formatter.format(Instant.now())
            // classifyFrames fills messages, copyNames, removedSourceIds and removedVerdicts
            // off the caller's dispatcher, and they are read only after it returns.
            withContext(Dispatchers.Default) {
                reviewer.classifyFrames(
                    verdicts, lightRefs, ignoredFolder, path, copyOnly,
                    messages, copyNames, removedSourceIds, removedVerdicts, stamp, projectView
                )
            }
            session.tags = session.tags + removedSourceIds.map { it.toString() }
            val line = StringBuilder()
            if (removedVerdicts.isNotEmpty()) {
                line.append("Removed ").append(removedVerdicts.size).append(" frame(s): originals moved to ")
                val ignored = ignoredFolder ?: "the ignored folder"
                line.append(ignored).append('\\')
                if (copyNames.isNotEmpty()) {
                    line.append(", calibrated copies ").append(copyNames.joinToString("; "))
                }
                line.append(". The Targets page count changes only when you apply the review that follows.")
            }
            if (messages.isNotEmpty()) {
                if (line.isNotEmpty()) {
                    line.append('\n')
                }
                line.append(messages.joinToString("\n"))
            }
            val outcome = line.toString()
            // An empty outcome clears the headline rather than showing a blank one.
            reviewer.setHeadline(outcome.ifEmpty { null })
            // Refresh the review and master.
            reviewer.probeAsync()
            val masterCtx = reviewer.projectViewFor(session.logFile)
            val reloaded = masterCtx?.let { reviewer.buildSummary(it) }
            // A reloaded summary with no frames is passed as null, the same as when no project
            // view is found.
            reviewer.restoreMaster(reloaded?.takeUnless { it.frames.isEmpty() })
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops, instead of being logged
            // as a failed remove by the catch below.
            if (e is CancellationException) {
                throw e
            }
            // A null exception message falls back to the exception's class name.
            reviewer.appendLog("Remove failed: " + (e.message ?: e::class.simpleName))
        } finally {
            // The selection is cleared whether the remove succeeds, fails or is cancelled.
            reviewer.setSelection(null)
        }
    }
}

/** Moves one staged file, capturing any failure in the result. */
suspend fun BlinkReviewer.moveStaged(order: DraftResult.Moves.MoveOrder): Result<Path> =
    withContext(Dispatchers.IO) {
        // Without copy options, Files.move fails if the destination already exists, so an
        // existing file is never overwritten; any failure comes back as a failed Result
        // instead of being thrown.
        runCatching { Files.move(order.source, order.destination) }
    }

suspend fun BlinkReviewer.resolveTarget(order: DraftResult.Moves.MoveOrder, ref: FolderRef): String =
    withContext(Dispatchers.IO) {
        // Resolving the name may read the library on disk, so it runs on the IO dispatcher.
        TargetNameResolver.resolve(order.name, ref.folder.library.root, order.source)
    }

suspend fun BlinkReviewer.assembleBlink(
    settings: BlinkSettings,
    lights: List<CandidateFile>,
    limit: Int,
    fileNames: (Path) -> List<String>,
    calibratedDir: Path,
    headers: Map<Path, FrameHeader>,
): LightsBlinkAssembler.Assembly {
    val isOnlineOnly: (Path) -> Boolean = PlatformSelector.forCurrentOs()::matches
    val filesUnder: (Path) -> Map<String, List<Path>>? = StagingMover::groupFilesByName
    return withContext(Dispatchers.IO) {
        LightsBlinkAssembler.assemble(
            settings,
            lights,
            limit,
            { filesUnder(calibratedDir) },
            fileNames,
            isOnlineOnly,
        ) { headers[it] }
    }
}

/**
 * One row per light that fails calibration, each with the plan for
 * discarding its calibrated copy, or the reason that cannot be done.
 */
suspend fun BlinkReviewer.calibrationFailures(
    calibratedDir: Path,
    failed: List<Pair<CandidateFile, String>>,
    fileNames: (Path) -> List<String>,
    targetName: String,
    rejectedRoot: Path,
    moveCalibrated: Boolean,
): List<ReviewRow> = withContext(Dispatchers.IO) {
    // Null when the calibrated folder cannot be read.
    val match = StagingMover.groupFilesByName(calibratedDir)?.let { files ->
        StagingMover.classifyJoins(failed.map { it.first.path }, files, fileNames)
    }
    // Keeps the order and count of failed, one row per entry, duplicates included.
    failed.map { (light, reason) ->
        val outcome = when {
            // An unreadable calibrated folder blocks every row, since no light can be matched
            // to its calibrated copy.
            match == null -> LightRemovalPlanner.RemovalPlan.Refused(
                "the calibrated folder is unreadable, so this frame's calibrated copy cannot be discarded — check the share, rescan, blink again",
            )
            // Checked before planning, so a light with several calibrated matches never gets a
            // removal plan.
            light.path in match.ambiguous -> LightRemovalPlanner.RemovalPlan.Refused(
                "several calibrated files carry this light's name (both engines ran, or another session) — remove one and rescan",
            )
            else -> LightRemovalPlanner.planForLight(
                LightRemovalPlanner.LightRef(light.path, light.source),
                match.single[light.path],
                targetName,
                rejectedRoot,
                moveCalibrated,
            )
        }
        ReviewRow(
            light.path.fileName?.toString() ?: light.path.toString(),
            light.label,
            listOf("fails calibration: $reason"),
            outcome,
        )
    }
}

/**
 * Commits the inbox verdicts on the IO dispatcher.
 */
suspend fun BlinkReviewer.runCalibrationSuspend(
    model: TargetLookupModel,
    decisions: Map<Path, InboxMover.Verdict>,
): InboxMover.CommitOutcome = withContext(Dispatchers.IO) {
    InboxMover.commit(model.inbox, model.clock, decisions, model.staging, model.calibrated,
        model.sessionKey, model.keepOriginals)
}

/** True when a remote job's claims block [claims]; its wait message goes to the status line. */
private fun BlinkReviewer.blockedByClaims(jobId: String, claims: List<RemoteJobClaims.Claim>): Boolean {
    val refusal = RemoteJobCoordinator.refusalTextFor(jobId, claims) ?: return false
    showStatus(refusal)
    return true
}
