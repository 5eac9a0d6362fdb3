package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RigFolderManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the rename off the main thread and hands back the manager's result.
internal class ResolveRenameTargetOnIo(
    private val folder: RigView,
    private val newName: String,
    private val label: String?,
) {
    /**
     * Exceptions thrown by the rename pass out of withContext to the caller.
     */
    suspend fun start(): RigFolderManager.FolderResult =
        withContext(Dispatchers.IO) {
            ResolveRenameTarget(folder, newName, label).start()
        }
}
