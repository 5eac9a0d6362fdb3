package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ArchivedFlatSet
import com.taldarix.nightfront.processing.CalibrationLookup
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.LightRemovalPlanner
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.remote.RemoteJobClient
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlinkReviewer {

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
                when (val plan = LightRemovalPlanner.planForLight(verdict, refs, folderName, destination, flag)) {
                    is LightRemovalPlanner.RemovalPlan.Refused ->
                        refused += "${verdict.light}: ${plan.reason}"
                    is LightRemovalPlanner.RemovalPlan.Removal ->
                        when (val result = owner.moveFrame(verdict.light, plan, seen, key!!,
                            rig.selection.from, rig.selection.to)) {
                            is MoveResult.MoveSkipped -> {
                                handled += verdict.folder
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
                    audits[set.source.folder.toAbsolutePath().normalize()] = TransitAudit.Instance.audit(set)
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

}
