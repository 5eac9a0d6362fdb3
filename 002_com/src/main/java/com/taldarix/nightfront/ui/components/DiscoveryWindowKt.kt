package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TargetCategory
import com.taldarix.nightfront.ui.sky.LocalizedText
import com.taldarix.nightfront.ui.sky.ReservationActions
import com.taldarix.nightfront.ui.sky.WindowTitle
import com.taldarix.nightfront.ui.screens.SmallBodyPane
import com.taldarix.nightfront.ui.screens.TransitCandidatesPane

private val CardSpacing = 24.dp

@Composable
fun DiscoveryWindow(
    tab: ScreenState,
    repo: CatalogLoader,
    onDismiss: () -> Unit,
    frameEntries: ReservationActions? = null,
) {
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 1320.dp, height = 820.dp),
        title = LocalizedText.resolve(WindowTitle.keyFor(tab)),
    ) {
        // The same onDismiss that handles the window close request goes to the panes, so a pane
        // can close the dialog.
        DiscoveryBody(
            tab, repo, frameEntries,
            onDismiss = onDismiss,
        )
    }
}

/** Category segmented choice above the pane of the chosen category. */
@Composable
private fun DiscoveryBody(
    tab: ScreenState,
    repo: CatalogLoader,
    frameEntries: ReservationActions?,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Category segmented choice.
        com.taldarix.nightfront.ui.components.SegmentedTabRow(
            items = TargetCategory.entries,
            selected = tab.selection.category,
            onSelect = { selectChoice(tab, it) },
            labelOf = ::choiceLabel,
            descriptionOf = ::choiceDescription,
        )
        // weight(1f) gives this box all the height left under the tab row; it works only because
        // the box sits directly inside the Column.
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            // The tab row offers every TargetCategory entry, so each entry needs a pane branch
            // here.
            when (tab.selection.category) {
                TargetCategory.Catalogs -> CatalogsBody(tab, repo, frameEntries, onDismiss)
                TargetCategory.Transits -> TransitCandidatesPane(
                    tab.model,
                    reservationActions = frameEntries,
                    onDismiss = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This pane gets neither reservation actions nor the dismiss callback.
                TargetCategory.SmallBodies -> SmallBodyPane(
                    tab.model,
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
