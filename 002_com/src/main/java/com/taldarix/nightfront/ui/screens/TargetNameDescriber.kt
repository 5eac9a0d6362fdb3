/*
 * Returns the analysis state's description of the bound booking form, using the separator passed
 * in.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetNameDescriber(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(sep: String) = state.describe(target, sep)
}
