/*
 * Looks up a moon profile's default name by id through the held AnalysisState.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState

private class MoonProfileNameRefA(
    val receiver: AnalysisState,
) {
    fun moonProfileName(id: String) = receiver.defaultMoonProfileNameFor(id)
}
