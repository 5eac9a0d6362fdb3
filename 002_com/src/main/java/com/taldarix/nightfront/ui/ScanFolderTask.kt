package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.IntakeCopier
import com.taldarix.nightfront.processing.LocalPathClassifier
import com.taldarix.nightfront.processing.PlatformSelector
import com.taldarix.nightfront.processing.resolveIntakeDir
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scan a picked folder for frames to import.
 *
 * Reading the folder and listing the intake directory both run on the
 * background dispatcher. When neither holds anything, the reviewer reports
 * why; otherwise a copy request is queued. The reviewer's message is
 * cleared once the scan ends, whatever the outcome.
 */
internal class ScanFolderTask(
    private val rig: RigView,
    private val reviewer: BlinkReviewer,
    private val folder: Path,
    private val overlay: Boolean,
) {
    suspend fun runSuspend() {
        try {
            val pre =
                withContext(Dispatchers.IO) {
                    IntakeCopier.importFolder(folder, LocalPathClassifier(PlatformSelector.forCurrentOs()))
                }
            // Intake directory derived from the rig's folder.
            val dest = resolveIntakeDir(rig.folder)
            val intakePaths =
                withContext(Dispatchers.IO) {
                    IntakeCopier.listSupportedFiles(dest)
                }
            // It is "nothing to import" only when the folder has no candidates and the intake
            // directory is empty. Files already in intake still queue a copy.
            if (pre.candidateCount == 0 && intakePaths.isEmpty()) {
                // This is null when every file could be read, so the message then ends with a
                // plain period.
                val bad =
                    pre.unreadable
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString("; ") { (p, why) -> "$p: $why" }
                // The leading space is added only when there is a notice. Otherwise nothing is
                // appended.
                val skipNote = pre.skipNotice()?.let { " $it" } ?: ""
                reviewer.showStatus(
                    "Nothing to import: $folder holds no frame files" +
                        (bad?.let { " that could be read ($it)." } ?: ".") + skipNote,
                )
            } else {
                // totalFiles is the size of the intake listing, not the count of candidates from
                // the picked folder.
                reviewer.queueCopy(
                    BlinkReviewer.CopyRequest(
                        rig = rig,
                        pre = pre,
                        dest = dest,
                        overlay = overlay,
                        totalFiles = intakePaths.size,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the task stops as asked; otherwise the general Exception
            // catch below would report it as a folder read error.
            throw e
        } catch (e: Exception) {
            reviewer.showError("Could not read the download folder: ${e.message ?: e::class.simpleName}")
        } finally {
            reviewer.clearStatus()
        }
    }
}
