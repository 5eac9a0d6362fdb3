/*
 * Restores a project's folders to the managed layout using the plan's layout, renames, removals
 * and path map, then reports the outcome and refreshes the reviewer. It shows the failure if there
 * is one, otherwise a notice on whether the layout now matches. A forced reprobe follows only when
 * the outcome asks for a reload.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FolderRestorer
import kotlinx.coroutines.CancellationException
import java.nio.file.Path

/** Adopts the managed layout for a project's folders and reports the outcome. */
internal class AdoptLayoutTask(
    private val plan: BlinkReviewer.Plan,
    private val managedPaths: Set<Path>,
    private val reviewer: BlinkReviewer,
    ) {
    suspend fun runInScope(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            val restorer = FolderRestorer()
            val outcome = restorer.restore(
                plan.layout, managedPaths, plan.renames, plan.removals, plan.pathMap,
            )
            // Reported before the failure check, so the outcome label is recorded whether or not
            // the restore failed.
            reviewer.report(outcome.label, "adopt")
            reviewer.refreshNow()

            outcome.failure?.let {
                reviewer.showError(it)
            } ?: reviewer.showNotice(
                if (outcome.sameLayout) {
                    "${plan.project.folder.name} now uses the managed layout."
                } else {
                    "${plan.project.folder.name} is not fully in the managed layout yet — see Folder changes."
                },
            )
            if (outcome.needsReload) {
                // The whole tree is read again, since folders moved.
                reviewer.probeAsync(force = true)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being shown as an
            // adoption failure.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's class name when it carries no message.
            val detail = e.message ?: e.javaClass.simpleName
            reviewer.showError("Adopting the managed layout failed: $detail.")
        }
    }
}
