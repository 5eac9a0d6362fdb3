/*
 * Calls the analysis state's refreshLabel for the bound booking form each time it is invoked.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetsRefresher(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke() { state.refreshLabel(target) }
}
