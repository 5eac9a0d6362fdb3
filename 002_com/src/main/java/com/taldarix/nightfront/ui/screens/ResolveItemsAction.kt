package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProjectView

internal class ResolveItemsAction(
    private val blinkReviewer: BlinkReviewer,
    private val project: ProjectView,
    private val entries: MutableState<List<BlinkReviewer.CalibrationEntry>>,
) : () -> Unit {
    override fun invoke() = resolveItems()

    fun resolveItems() {
        // Replaces the whole list with at most one entry; a null result from resolveEntry leaves
        // it empty.
        entries.value = listOfNotNull(blinkReviewer.resolveEntry(project))
    }
}
