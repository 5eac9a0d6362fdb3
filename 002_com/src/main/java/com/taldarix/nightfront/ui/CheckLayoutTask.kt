package com.taldarix.nightfront.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the layout of one project entry and adds the result to the [BlinkReviewer].
 * When the layout is up to date and the rig's layout version is still below 1, the
 * rig's index is rebuilt with version 1. */
internal class CheckLayoutTask(
    private val rigView: RigView,
    private val reviewer: BlinkReviewer,
    private val projectView: ProjectView,
    private val lookup: Map<String, String>,
) {
    /** Runs the layout check on Dispatchers.Default. */
    suspend fun runInScope(scope: kotlinx.coroutines.CoroutineScope) {
        // A failed check adds no entry; only the status text reports it, and any exception's
        // message is shown as is.
        try {
            val result = withContext(Dispatchers.Default) {
                com.taldarix.nightfront.processing.PanelMigrationPlanner
                    .checkLayout(projectView.folder, rigView.index, lookup)
            }

            // Only an up-to-date layout lifts a layout version below 1.
            if (result is com.taldarix.nightfront.processing.PanelMigrationPlanner
                    .MigrationResult.UpToDate &&
                rigView.index.layoutVersion < 1
            ) {
                // The rig is rebuilt before the entry is added, and the copy changes only
                // layoutVersion.
                reviewer.rebuildRig(rigView) { it.copy(layoutVersion = 1) }
            }

            reviewer.addEntry(BlinkReviewer.ProjectEntry(projectView, result))
        } catch (e: Exception) {
            reviewer.setStatus(
                "Could not check ${projectView.folder.name}'s layout: ${e.message}"
            )
        } finally {
            // Busy is cleared whether the check succeeded or threw.
            reviewer.setBusy(false)
        }
    }
}
