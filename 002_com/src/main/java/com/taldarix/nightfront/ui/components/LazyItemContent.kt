/*
 * Renders one row of a lazy candidate list by index. For each row it works out whether the
 * candidate has a reservation and builds its row actions. It wraps those actions in remember, so
 * the same action objects survive recomposition until their keys change. It then passes everything
 * to candidateRow.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.sky.ReservationActions

private class LazyItemContent(
    private val items: List<Candidate>,
    private val analysisState: AnalysisState,
    private val actions: ReservationActions?,
    private val tab: Tab,
    private val onCatalogAction: () -> Unit,
    private val sortKey: MutableState<String?>
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val candidate = items[index]
        // The row counts as expanded exactly when the analysis state holds a reservation for this
        // candidate's object.
        val expanded = (analysisState.findReservation(candidate.obj) != null)
        // The focus action is only offered when reservation actions are available.
        val focusLabel: (() -> Unit)? = if (actions == null) null else {
            remember(tab, actions, candidate, onCatalogAction) {
                ToggleSelectionAction(tab, actions, candidate, onCatalogAction)
            }
        }
        val stateLabel: () -> Unit =
            remember(analysisState, candidate) { LabelUpdateAction(analysisState, candidate, sortKey) }
        val refreshState: () -> Unit =
            remember(candidate) { StateRefreshAction(candidate, sortKey) }
        candidateRow(candidate, expanded, stateLabel, focusLabel, refreshState)
    }
}
