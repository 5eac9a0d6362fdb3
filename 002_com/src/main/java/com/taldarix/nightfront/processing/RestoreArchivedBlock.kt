/*
 * Runs one archived-folder restore as a suspending call on the IO dispatcher.
 */
package com.taldarix.nightfront.processing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreArchivedBlock(
    private val project: ProjectFolder,
    private val restorer: FolderRestorer,
    private val item: FolderPlanItem.RestoreArchived,
) {
    /**
     * A new task is built on each call; the caller suspends until it returns.
     */
    suspend fun run(): FolderRestorer.RestoreResult = withContext(Dispatchers.IO) {
        RestoreArchivedTask(project, restorer, item).run()
    }
}
