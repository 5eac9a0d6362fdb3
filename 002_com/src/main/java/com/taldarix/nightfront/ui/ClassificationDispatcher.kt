package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RulingFolderTidier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies a correction on a background dispatcher and returns its report.
 */
internal class ClassificationDispatcher(private val correction: RulingFolderTidier.TidyResult.Correction) {
    /**
     * The correction runs on Dispatchers.Default, and the caller suspends until its report is
     * ready.
     */
    suspend fun runSuspend(): RulingFolderTidier.Result = withContext(Dispatchers.Default) {
        RulingFolderTidier.applyCorrection(correction)
    }
}
