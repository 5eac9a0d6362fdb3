/*
 * Fetches, on each call, the list of reservation configurations that the analysis state holds for
 * one booking form.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm

private class TargetConfigLoader(
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    operator fun invoke(): List<ReservationConfig> = state.reservationsFor(target)
}
