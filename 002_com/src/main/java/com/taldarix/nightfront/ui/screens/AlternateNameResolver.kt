/*
 * Binds one analysis state and booking form so a text input goes straight to TailOffsetHint's
 * angle-input handler.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.TailOffsetHint

private class AlternateNameResolver(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(input: String) = TailOffsetHint.applyAngleInput(state, target, input)
}
