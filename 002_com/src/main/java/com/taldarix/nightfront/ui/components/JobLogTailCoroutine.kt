package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.remote.JobRecord
import com.taldarix.nightfront.mosaic.Workspace
import kotlinx.coroutines.CoroutineScope

internal class JobLogTailCoroutine(
    private val workspace: Workspace,
    private val record: JobRecord
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> {
        // A null log is treated like an empty one.
        val entries = workspace.server.manager.getFrameGroups(record.jobId) ?: return emptyList()
        // At most the last five lines; shorter logs return everything.
        return entries.takeLast(5).map { it.text }
    }
}
