/*
 * Reads the analysis state's draft text for the bound booking form and hands it to writeSummary on
 * the nullable string state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetTextLoader(
    private val state: AnalysisState,
    private val target: BookingForm,
    private val draft: MutableState<String?>,
) {
    operator fun invoke() { draft.writeSummary(state.draftText(target)) }
}
