/*
 * Resolves a stay state for a text key and records the matching TargetStatus into a MutableState.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.StayState
import com.taldarix.nightfront.ui.TargetActions
import kotlinx.coroutines.CoroutineScope

private class TargetStatusLoader(
    private val text: String?,
    private val state: AnalysisState,
    private val target: MutableState<TargetStatus?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A null text ends the call with nothing written.
        val s = text ?: return
        // Only ACTIVE and PLANNED map to a status; any other stay state leaves the target
        // unchanged.
        when (TargetActions.statusOf(state, s)) {
            StayState.ACTIVE -> writeRecord(target, TargetStatus.Active)
            StayState.PLANNED -> writeRecord(target, TargetStatus.Planned)
            else -> Unit
        }
    }
}
