package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.mosaic.Workspace
import kotlinx.coroutines.CoroutineScope

/**
 * Usable wherever a suspend CoroutineScope block is expected; the scope is ignored.
 */
internal class JobsFetchCoroutine(
    private val workspace: Workspace
) : suspend (CoroutineScope) -> List<JobRecord> {
    override suspend fun invoke(scope: CoroutineScope): List<JobRecord> {
        return workspace.server.manager.getRecords()
    }
}
