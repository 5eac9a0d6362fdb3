/*
 * Adapts focusCandidate to a () -> Unit by binding the tab, reservation actions, candidate and
 * completion callback when the action is constructed.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.sky.ReservationActions

private class ToggleSelectionAction(
    private val tab: Tab,
    private val actions: ReservationActions,
    private val candidate: Candidate,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        focusCandidate(tab, actions, candidate, onDone)
    }
}
