package com.taldarix.nightfront.ui.sky

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One row's background position lookup.
 */
internal class SolveJob(
    /** The row this lookup feeds. */
    val target: ImageFile,
) {
    /**
     * Resolve the row's choice on IO when it has none yet; an existing
     * choice is never overwritten.
     */
    suspend fun runOn(scope: CoroutineScope) {
        if (target.choice == null) {
            // Only the lookup runs on IO. The result is written to target.choice back in the
            // caller's context.
            target.choice = withContext(Dispatchers.IO) {
                readImageFileInfo(target.path)
            }
        }
    }
}
