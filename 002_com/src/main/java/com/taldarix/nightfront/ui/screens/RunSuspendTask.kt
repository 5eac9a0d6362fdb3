/*
 * Binds a planner to an analysis state. startSuspend, called from a coroutine, has the planner
 * refresh elements for that state.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.TransitPlanner

internal class RunSuspendTask(
    private val planner: TransitPlanner,
    private val state: AnalysisState,
) {
    internal suspend fun startSuspend() {
        planner.refreshElements(state)
    }
}
