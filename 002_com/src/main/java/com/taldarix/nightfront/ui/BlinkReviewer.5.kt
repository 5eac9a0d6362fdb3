package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkDraftMatcher
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.CosmeticCorrectionPlan
import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.DraftResult
import com.taldarix.nightfront.processing.FolderSnapshot
import com.taldarix.nightfront.processing.FrameArchive
import com.taldarix.nightfront.processing.FrameScanner
import com.taldarix.nightfront.processing.HeaderComparison
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.ObjectFolderScan
import com.taldarix.nightfront.processing.PersistentHeaderCache
import com.taldarix.nightfront.processing.ProjectNameCheck
import com.taldarix.nightfront.processing.ProjectObjectNames
import com.taldarix.nightfront.processing.SessionScan
import com.taldarix.nightfront.processing.StandardFormat
import com.taldarix.nightfront.processing.TransitFolderRecord
import com.taldarix.nightfront.processing.TransitWindows
import com.taldarix.nightfront.processing.profileFolder
import com.taldarix.nightfront.processing.resolveBelow
import com.taldarix.nightfront.processing.resolveFolder
import com.taldarix.nightfront.processing.resolveNamed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.time.ZoneId
import java.util.Locale

/** The in-app Blink reviewer. */
class BlinkReviewer {

    /** Build the object request for one project on one rig. */
    private suspend fun prepareObjects(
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
    private suspend fun collectExcludedNames(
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
     * Keys sort case-sensitively, so "Z" comes before "a".
     */
    private fun <V> sortedByName(entries: Map<String, V>) = entries.entries.sortedBy { it.key }

    /** Merge the reviewer's decisions into the stored draft and write it back. */
    private suspend fun saveBlinkDraft(
        update: BlinkWindowUpdate,
        verdicts: Map<Path, InboxMover.Verdict>,
    ) = withContext(Dispatchers.IO) {
        // The stored draft for this rig folder and index is read first, so the decisions merge
        // into it before it is saved back.
        val existing = BlinkDraftStore.loadDraftFile(update.rig.folder, update.rig.index)
        val outcome = BlinkDraftMatcher.applyDecisions(
            existing,
            update.draft,
            update.label,
            update.path,
            update.frames,
            verdicts,
        )
        BlinkDraftStore.saveDraftFile(update.rig.folder, update.rig.index, outcome)
    }

    /**
     * Lists archived frames and scans every rig; a failing rig adds an entry to [errors].
     * Night groups are built only when [errors] is empty.
     */
    private suspend fun scanRigs(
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
    private fun sortedObjects(entries: List<ObjectEntry>) = entries.sortedBy { it.name.lowercase(Locale.ROOT) }

    private suspend fun buildCosmeticCorrection(settings: CosmeticCorrectionSettings) =
        withContext(Dispatchers.IO) {
            CosmeticCorrectionPlan.create(settings, CalibrationTool.PIXINSIGHT)
        }

    /** Compares the reference file's header keywords with the candidate's. */
    private suspend fun countHeaderMismatches(reference: Path?, candidate: Path) =
        withContext(Dispatchers.IO) {
            HeaderComparison.countMismatches(
                HeaderComparison.open(reference!!, StandardFormat).keywords,
                HeaderComparison.readKeywords(candidate),
            )
        }
}
