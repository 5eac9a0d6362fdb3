package com.taldarix.nightfront.ui.screens

import androidx.compose.d.at
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetTextLoader(
    private val state: AnalysisState,
    private val target: BookingForm,
    private val draft: at<String?>,
) {
    /**
     * Text from state's draftText for target is handed to writeSummary on draft.
     */
    operator fun invoke() { draft.writeSummary(state.draftText(target)) }
}
