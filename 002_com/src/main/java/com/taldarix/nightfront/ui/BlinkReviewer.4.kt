package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ArchivePlanner
import com.taldarix.nightfront.processing.CalibrationFrame
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.FlatArchive
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.LibraryReview
import com.taldarix.nightfront.processing.MasterArchiver
import com.taldarix.nightfront.processing.MasterGroup
import com.taldarix.nightfront.processing.RemoteJobMarker
import com.taldarix.nightfront.remote.RemoteJobClaims
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.time.Instant

internal class BlinkReviewer {

    /**
     * Archives every group of [groups] into [target]. A group that throws only
     * adds an error line to the tally; the remaining groups still run, and the
     * earlier rejected flats are retried last.
     */
    private suspend fun archiveGroups(
        onFiled: ((Path) -> Unit)?,
        paths: List<Path>,
        rigs: List<RigView>,
        groups: List<MasterGroup>,
        target: RigView,
        replaceExisting: Boolean,
        headerOf: (Path) -> FrameHeader,
        flatPlan: FlatArchive.Plan,
        flatsAsMaster: Boolean,
    ): ArchiveTally = withContext(kotlinx.coroutines.aa.d()) {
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
    fun archiveReviewed(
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
            val busy = withContext(kotlinx.coroutines.aa.d()) {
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
            val results = withContext(kotlinx.coroutines.aa.d()) {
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
    private suspend fun calibrate(rig: RigView, frames: List<CalibrationFrame>): CalibrationRun.Outcome =
        withContext(kotlinx.coroutines.aa.d()) {
            CalibrationRun.run(CalibrationRun.Request(rig.folder, frames))
        }
}
