/*
 * Asks the analysis state to refresh the one booking form bound at construction, on each call.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetRefresher(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke() { state.refreshTarget(target) }
}
