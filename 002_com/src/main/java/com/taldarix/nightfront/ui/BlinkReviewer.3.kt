package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.PhotometryGate
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.remote.RemoteJobClaims
import com.taldarix.nightfront.remote.RemoteTabManager
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class BlinkReviewer {

    /**
     * On-demand Make FITS set worker for one set: runs the solve under the processing gate's
     * claims, reports the result to the session, and always clears the running job and
     * calls [onFinished].
     */
    private inner class FitsSetJob(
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
                runningJobLabel = null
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
    private inner class FitsSetFileJob(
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
                runningJobLabel = null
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
                withContext(kotlinx.coroutines.aa.d()) {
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
}
