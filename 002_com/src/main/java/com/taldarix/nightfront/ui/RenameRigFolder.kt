package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RigFolderManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Renames under the processing gate and always completes completion: true only for a Done result,
 * false for a refusal, error or cancellation.
 */
internal class RenameRigFolder(
    private val folder: RigView,
    private val reviewer: BlinkReviewer,
    private val newName: String,
    private val completion: CompletableDeferred<Boolean>,
    private val label: String?,
) {
    suspend fun start() {
        var accepted = false
        try {
            // The rename runs exclusively under the processing gate.
            val result =
                ProcessingGate.runExclusive("renaming ${folder.folder.name}") {
                    ResolveRenameTargetOnIo(folder, newName, label).start()
                }
            when (result) {
                // The manager refused the rename — surface its reason.
                is RigFolderManager.FolderResult.Refused -> reviewer.reportSkip("Not renaming ${folder.folder.name}: ${result.reason}")
                // Another job holds the processing gate: nothing was renamed.
                null -> reviewer.reportSkip("Not renaming ${folder.folder.name}: another job is running.")
                is RigFolderManager.FolderResult.Done -> {
                    accepted = true
                    val message = "Renamed the rig folder ${folder.folder.name} to $newName."
                    reviewer.showStatus(message)
                    reviewer.appendLog(message)
                    reviewer.setBusy(true)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown instead of being reported; finally still completes with
            // false.
            throw cancelled
        } catch (e: Exception) {
            // A thrown error mid-rename: report the failure.
            val source = folder.folder.name
            reviewer.reportError(
                "Renaming $source failed: ${e.message ?: e::class.simpleName} — rescan to see where it is.",
            )
        } finally {
            // Clear the status and complete with the verdict.
            reviewer.setStatus(null)
            completion.complete(accepted)
        }
    }
}
