package com.taldarix.nightfront.ui.screens

import androidx.compose.d.at
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.VisitDraft

private class TargetStateLoader(
    private val state: AnalysisState,
    private val target: BookingForm,
    private val draft: at<VisitDraft?>,
) {
    /**
     * The draft that state reports for target is passed straight to writeEvent on draft.
     */
    operator fun invoke() { draft.writeEvent(state.draftFor(target)) }
}
