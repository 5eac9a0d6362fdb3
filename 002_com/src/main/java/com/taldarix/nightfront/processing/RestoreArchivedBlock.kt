package com.taldarix.nightfront.processing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreArchivedBlock(
    private val project: ProjectFolder,
    private val restorer: FolderRestorer,
    private val item: FolderPlanItem.RestoreArchivedFolder,
) {
    /**
     * Only errors from restoreArchived come back as Failed; rig-listing errors propagate.
     */
    suspend fun run(): FolderRestorer.RestoreResult = withContext(Dispatchers.d()) {
        RestoreArchivedTask(project, restorer, item).run()
    }
}
