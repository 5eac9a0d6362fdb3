/*
 * Delegates a moon profile name lookup by id to the held AnalysisState's default.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState

private class MoonProfileNameRefC(
    val receiver: AnalysisState,
) {
    fun moonProfileName(id: String) = receiver.defaultMoonProfileNameFor(id)
}
