/*
 * Renames the rig folder through the manager and returns its result unchanged. Only a completed
 * rename with a non-null label also forgets that label's scope in the sub-record index.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RigFolderManager
import com.taldarix.nightfront.processing.SubRecordIndex

internal class ResolveRenameTarget(
    private val folder: RigView,
    private val newName: String,
    private val label: String?,
) {
    suspend fun start(): RigFolderManager.FolderResult {
        val result = RigFolderManager.rename(folder.folder, newName)
        if (result is RigFolderManager.FolderResult.Done && label != null) {
            SubRecordIndex.forgetScope(label)
        }
        return result
    }
}
