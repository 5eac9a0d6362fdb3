/*
 * Waits for an optional earlier job, lists the matching runs on Dispatchers.Default, and registers
 * a cleanup result with the reviewer only when at least one run is found. Both display names come
 * from parsing the request's names with MasterId.parse.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.MasterId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ScanJobSuspend(
    private val job: Deferred<Unit>?,
    private val blinkReviewer: BlinkReviewer,
    private val request: BlinkReviewer.ScanRequest,
) {

    suspend fun runWith(scope: CoroutineScope) {
        // A null job means there is nothing to wait for. If the earlier job failed, await rethrows
        // its exception and no listing happens.
        job?.await()
        // The listing runs on the Default dispatcher, off the caller's thread.
        val runs = withContext(Dispatchers.Default) {
            blinkReviewer.listRuns(
                request.sourceFolder,
                request.masterName,
                request.filterName,
                request.folderName,
                request.suffix,
                request.pattern,
            )
        }
        // When no runs are found, no cleanup entry is added.
        if (runs.isEmpty()) return
        blinkReviewer.addCleanup(
            BlinkReviewer.CleanupResult(
                sourceFolder = request.masterName,
                cameraFolder = request.cameraName,
                filterFolder = request.filterName,
                sourceDisplayName = MasterId.parse(request.masterName).displayName(),
                targetDisplayName = MasterId.parse(request.targetName).displayName(),
                runs = runs,
            )
        )
    }

}
