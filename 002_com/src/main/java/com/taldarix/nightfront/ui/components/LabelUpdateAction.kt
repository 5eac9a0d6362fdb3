/*
 * No-argument action that looks up the candidate's title through the analysis state and stores it
 * in the shared sort-key state via setSortKey.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.ui.AnalysisState

private class LabelUpdateAction(
    private val analysisState: AnalysisState,
    private val candidate: Candidate,
    private val sortKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        sortKey.setSortKey(analysisState.candidateTitle(candidate))
    }
}
