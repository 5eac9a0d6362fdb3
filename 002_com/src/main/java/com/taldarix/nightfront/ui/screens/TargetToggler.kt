/*
 * Toggles whether the bound booking form is selected in the analysis state, once per call.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetToggler(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke() { state.toggleSelection(target) }
}
