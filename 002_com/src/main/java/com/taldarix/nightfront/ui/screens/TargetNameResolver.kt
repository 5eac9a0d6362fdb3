/*
 * Binds one analysis state and booking form so text input goes to TailOffsetHint's
 * separation-input handler, not the angle one.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.TailOffsetHint

private class TargetNameResolver(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(input: String) = TailOffsetHint.applySeparationInput(state, target, input)
}
