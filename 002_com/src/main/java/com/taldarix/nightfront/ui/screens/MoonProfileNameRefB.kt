/*
 * Returns the default moon profile name for an id from the held AnalysisState.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.AnalysisState

private class MoonProfileNameRefB(
    val receiver: AnalysisState,
) {
    fun moonProfileName(id: String) = receiver.defaultMoonProfileNameFor(id)
}
