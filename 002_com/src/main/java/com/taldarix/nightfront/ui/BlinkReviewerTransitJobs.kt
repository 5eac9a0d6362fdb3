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

// Moved out of BlinkReviewerJobs unchanged: the transit pieces of an older transit pane (ui/screens/TransitsPane).

/**
 * On-demand Make FITS set worker for one set: runs the solve under the processing gate's
 * claims, reports the result to the session, and always clears the running job and
 * calls [onFinished].
 */
private class FitsSetJob(
    private val fitsSet: ImageGrouping.FitsSet,
    private val label: String,
    private val claims: List<RemoteJobClaims.Claim>,
    private val name: String,
    private val session: RunSession,
    private val config: Config?,
    private val folderSelection: FolderSelection,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            // Absolute and normalized, so it compares equal to the same form computed when the
            // set is looked up again.
            val transit = fitsSet.transit.path.toAbsolutePath().normalize()
            val (frame: ImageGrouping.Frame?, outcome: ImageGrouping.SolveOutcome?) =
                ProcessingGate.runClaimed(label, claims, this@BlinkReviewer) workerClosure@{
                    val selection = SolveDispatch(
                        config = config, fitsSet = fitsSet,
                        reviewer = this@BlinkReviewer, folderSelection = folderSelection,
                        transitFrame = transit,
                    ).runSuspend()
                    selection
                }
            // A Refused frame reports its reasons; a null frame or any other non-Go frame is
            // reported as not run.
            if (outcome == null || frame !is ImageGrouping.Frame.Go) {
                val line = when (frame) {
                    is ImageGrouping.Frame.Refused ->
                        FitsSetDescriber.blockedMessage(fitsSet, frame.reasons)
                    else -> FitsSetDescriber.notRunNoTransit(name)
                }
                reportFailure(session, line); session.appendLine(line); return
            }
            val go: ImageGrouping.FitsSet = frame.plan
            session.cancelled = outcome.cancelled
            val line = FitsSetDescriber.resultMessage(go, outcome)
            // A failure on a cancelled run goes to the headline rather than being reported,
            // since the cancellation explains it.
            if (outcome.failure != null && !outcome.cancelled) reportFailure(session, line)
            else session.headline = line
            session.appendLine(line)
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being caught by the
            // Exception handler and reported as a failure.
            if (e is CancellationException) throw e
            // Falls back to the exception's class name when it carries no message.
            reportFailure(session, "Make FITS set for $name failed: ${e.message ?: e::class.simpleName}")
        } finally {
            // Runs on every exit, including the early return, a rethrown cancellation and a
            // reported exception, so the running job never stays set.
            runningLabel = null
            onFinished()
        }
    }
}

/**
 * On-demand photometry worker: resolves the set's transit [ImageGrouping.FitsSet] and runs
 * the photometry pipeline, or completes with a note when the set is missing or already
 * finished. Runs under the processing gate's claims; always clears the running job and
 * calls [onFinished].
 */
private class FitsSetFileJob(
    private val fitsSet: ImageGrouping.FitsSet,
    private val kind: String,
    private val config: Config?,
    private val remote: RemoteTabManager,
    private val rig: RigRunFolders?,
    private val resultsDb: Path?,
    private val flatIntegration: FlatIntegrationSettings?,
    private val session: RunSession,
    private val name: String,
    private val label: String,
    private val claims: List<RemoteJobClaims.Claim>,
    private val folderSelection: FolderSelection,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val transit = fitsSet.transit.path.toAbsolutePath().normalize()
            val lookup = FitsSetLookup(
                remote = remote, rig = rig,
                resultsDb = resultsDb, flatIntegration = flatIntegration,
                session = session, reviewer = this@BlinkReviewer,
                folderSelection = folderSelection,
                transitFrame = transit, config = config, name = name, kind = kind,
            )
            val (missing, outcome) = ProcessingGate.runClaimed(label, claims, this@BlinkReviewer) {
                lookup.runSuspend()
            }
            // A null outcome means no pipeline ran; this includes the already-finished case,
            // whose note is also passed to reportFailure here.
            if (outcome == null) {
                // The lookup always supplies a note with a null outcome, so the default only
                // covers a null note.
                val line = missing ?: PhotometryMessages.missingTransitNote(name, kind)
                reportFailure(session, line); session.appendLine(line); return
            }
            session.cancelled = outcome.cancelled
            // Progress is recorded even for failed or cancelled runs, so the session shows how
            // far calibration got.
            session.setProgress(outcome.calibrated, outcome.lights)
            val calLine = PhotometryMessages.calibrationOutcomeNote(name, outcome, kind)
            if (outcome.failure != null && !outcome.cancelled) reportFailure(session, calLine)
            else session.headline = calLine
            session.appendLine(calLine)
        } catch (e: Exception) {
            // Same rule as the Make FITS job: cancellation must reach the caller.
            if (e is CancellationException) throw e
            reportFailure(session, "$kind $name failed: ${e.message ?: e::class.simpleName}")
        } finally {
            runningLabel = null
            onFinished()
        }
    }

    // Off the calling dispatcher: finds the set whose transit path matches, evaluates it
    // and either returns a note or the photometry pipeline's outcome.
    private class FitsSetLookup(
        private val remote: RemoteTabManager,
        private val rig: RigRunFolders?,
        private val resultsDb: Path?,
        private val flatIntegration: FlatIntegrationSettings?,
        private val session: RunSession,
        private val reviewer: BlinkReviewer,
        private val folderSelection: FolderSelection,
        private val transitFrame: Path,
        private val config: Config?,
        private val name: String,
        private val kind: String,
    ) {
        /**
         * Each branch fills exactly one side of the pair: a note with no outcome, or an
         * outcome with no note.
         */
        suspend fun runSuspend(): Pair<String?, PhotometryPipeline.Outcome?> =
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Without a config no sets are resolved, which ends in the missing-transit
                // note.
                val sets = if (config == null) null else
                    reviewer.resolveFitsSets(config, folderSelection.folder.path).first
                val frame = sets
                    ?.firstOrNull { it.transit.path.toAbsolutePath().normalize() == transitFrame }
                val resolved = if (frame == null) null
                    else PhotometryGate.evaluate(frame)
                when {
                    resolved == null ->
                        Pair(PhotometryMessages.missingTransitNote(name, kind), null)
                    // Finished sets are not run again; their reason becomes the note.
                    resolved.isFinished()
                        -> Pair(PhotometryMessages.calibrationOutcomeNote(name, resolved.reason, kind), null)
                    else -> Pair(null, PhotometryPipeline.runPipeline(
                        resolved, remote, rig, resultsDb, flatIntegration,
                        AppVersion.version, session,
                        isRunning = { reviewer.isFitsRunning() },
                    ))
                }
            }
    }
}

private class ScanTransitsTask(val options: FitsSetOptions,
                               val generation: Int,
                               val owner: BlinkReviewer) {

    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val path = ProcessingSettingsStore.Instance.pixInsightExePath
            val zoneId = options.zoneId
            // Loading runs on the IO dispatcher; results are applied after it returns, in the
            // caller's context.
            val (state, manifestError) = withContext(Dispatchers.IO) {
                LoadTransitsLambda(owner, options, zoneId, path).runSuspend()
            }
            val (scan, audits, loaded) = state
            // Results of a scan that was superseded by a newer one are dropped.
            if (generation == owner.currentGeneration) {
                // Captured before the sets are replaced so the change log can diff old against
                // new.
                val previousSets = owner.currentFitsSets()
                owner.setScanSets(scan.fitsSets)
                owner.setAuditMap(audits)
                owner.setManifestError(manifestError)
                owner.setScanRecords(scan.scanResults)
                owner.setFrames(loaded)
                owner.setStatus(null)
                if (scan.directories.isNotEmpty()) {
                    owner.updateNotices {
                        it.withRun(scan.directories, Instant.now(), "scan")
                    }
                }
                if (scan.warnings.isNotEmpty()) {
                    owner.updateNotices {
                        it.withRun(scan.warnings, Instant.now(), "scan")
                    }
                }
                owner.setSelected(audits.values.filter { it.isSelected })
                owner.changeLog().record(previousSets, scan.fitsSets)
            }
        }
        catch (e: Exception) {
            // Cancellation must propagate rather than be reported as a read failure, or the
            // coroutine would not stop.
            if (e is kotlinx.coroutines.CancellationException) {
                throw e
            }
            if (generation == owner.currentGeneration) {
                owner.setStatus("Transits could not be read: ${e.message ?: e::class.simpleName}")
                owner.setFrames(null)
                owner.updateNotices {
                    it.withRun(
                        listOf(owner.newRecord(options.items.joinToString(transform = ::describeItem), e)),
                        Instant.now(), "scan")
                }
            }
        }
        finally {
            owner.setBusy(false)
            // A newer scan may have started and set fetching itself, so only the current
            // generation clears it.
            if (generation == owner.currentGeneration) {
                owner.setFetching(false)
            }
            // Runs whether or not this scan is still current, so a commit that was waiting on
            // any scan completes once that scan ends.
            if (owner.isPendingCommit) {
                owner.setPendingCommit(false)
                owner.setFetching(false)
                owner.finishCommit()
            }
        }
    }

    private inner class LoadTransitsLambda(private val owner: BlinkReviewer,
                                           private val options: FitsSetOptions,
                                           private val zoneId: ZoneId,
                                           private val path: Path) {
        suspend fun runSuspend(): Pair<Triple<ScanResult, Map<Path, TransitAudit.AuditReport>, List<CalibrationLookup.Frame>?>, String> {
            val scan = owner.scan(options, null, true)
            val audits = LinkedHashMap<Path, TransitAudit.AuditReport>()
            for (set in scan.fitsSets) {
                // Keys are absolute and normalized, so one folder reached through different
                // path spellings maps to a single audit entry.
                audits[set.source.folder.toAbsolutePath().normalize()] = TransitAudit.audit(set)
            }
            // Calibration frames are built only when the scan reported no directory records;
            // otherwise frames stay null.
            val frames = if (scan.directories.isEmpty()) {
                CalibrationLookup.buildFramesFromResult(
                    CalibrationLookup.ScanResult.merge(scan.calibrationResults), zoneId)
            } else {
                null
            }
            val manifestError = owner.loadManifest(path)
            return Triple(scan, audits, frames) to manifestError
        }
    }

    companion object {
        private fun describeItem(item: RigView): CharSequence =
            item.snapshot().message

    }

}
