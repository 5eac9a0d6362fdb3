/*
 * Forwards a boolean to the analysis state's setFlag for the one booking form bound at
 * construction.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetFlagSetter(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(flag: Boolean) { state.setFlag(target, flag) }
}
