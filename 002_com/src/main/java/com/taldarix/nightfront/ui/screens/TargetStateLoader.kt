/*
 * Loads the analysis state's draft for the bound booking form and passes it to writeEvent on the
 * MutableState that holds a nullable VisitDraft.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.VisitDraft

private class TargetStateLoader(
    private val state: AnalysisState,
    private val target: BookingForm,
    private val draft: MutableState<VisitDraft?>,
) {
    operator fun invoke() { draft.writeEvent(state.draftFor(target)) }
}
