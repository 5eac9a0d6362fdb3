/*
 * Action that calls AstroBinLinks.openSearch with the candidate's display name and stores the
 * result in the given nullable string state.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.ui.AstroBinLinks

private class StateRefreshAction(
    private val candidate: Candidate,
    private val state: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        state.value = AstroBinLinks.openSearch(candidate.obj.displayName)
    }
}
