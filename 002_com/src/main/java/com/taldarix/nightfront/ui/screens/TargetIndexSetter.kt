/*
 * Moves the bound booking form to a given position through the analysis state's placeTarget.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetIndexSetter(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(i: Int) { state.placeTarget(target, i) }
}
