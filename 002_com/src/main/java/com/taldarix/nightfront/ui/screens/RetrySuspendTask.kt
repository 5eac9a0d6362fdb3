/*
 * Bundles a screen model and analysis state so target resolution can be started later from a
 * coroutine.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.CometScreenModel

/**
 * Resolves the targets of [analysis] through [model].
 */
internal class RetrySuspendTask(
    private val model: CometScreenModel,
    private val analysis: AnalysisState,
) {
    suspend fun runSuspend() {
        // Any exception from resolveTargets propagates to the caller.
        model.resolveTargets(analysis)
    }
}
