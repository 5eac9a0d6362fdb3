package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ui.BlinkReviewer
import com.taldarix.nightfront.ui.ProjectView
import com.taldarix.nightfront.ui.ScreenState

class ProcessingItemContent(
    private val items: List<ProjectView>,
    private val blinkReviewer: BlinkReviewer,
    private val selectedKeys: Set<String>,
    private val screenState: ScreenState,
    private val calibrationEntries: MutableState<List<BlinkReviewer.CalibrationEntry>>,
    private val selectedTarget: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.content(i: Int) {
        val project = items[i]
        val key = project.match.label()
        // The action is rebuilt only when the reviewer or project changes across recompositions.
        val calibrate = remember(blinkReviewer, project) { ResolveItemsAction(blinkReviewer, project, calibrationEntries) }
        // The row counts as selected when the project's folder label text equals the selected
        // target string.
        val isSelected = selectedTarget.value == project.folder.label().toString()
        // A select action exists only for a non-null key found in selectedKeys; otherwise the row
        // gets null.
        val select = if (key != null && key in selectedKeys) remember(screenState, key) { SelectItemAction(screenState, key) } else null
        ProcessingItemRow(blinkReviewer, project, calibrate, isSelected, select)
    }
}
