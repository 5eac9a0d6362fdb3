package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.core.Framing
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.DiscoveryOverlay
import com.taldarix.nightfront.mosaic.Answer
import com.taldarix.nightfront.mosaic.AppState
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.mosaic.TargetEditorState

@Composable
private fun KeyValue(key: String, value: String) {
    Row {
        // The fixed 80 dp key width lines the values up in one column across stacked rows, and
        // longer keys wrap inside that width.
        Text(text = key, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(80.dp))
        Text(text = value,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Note(text: String, warn: Boolean = false, modifier: Modifier = Modifier) {
    Text(text = text,
        color = if (warn) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall, modifier = modifier)
}

// Read and write the pane's remembered state values.
private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStringState(state: MutableState<String>): String = state.value
private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getAltFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setAltFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getThirdFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagSet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentSelection(state: State<Answer>): Answer = state.value

// Hands the target, the app state's setup and the config to the selection.
private fun applyFrameSelection(selection: FrameSelection, target: Framing.Target, appState: AppState?, config: ConfigState) {
    selection.target = target
    // The setup is null when either the app state or its targets are null.
    selection.setup = appState?.targets?.setup
    selection.config = config
}

// Stores the gallery inset in pixels for the given density.
private fun onFrameLayoutInsets(gallery: GalleryState, density: Density) {
    // toPx multiplies the dp value by the density, so a 10 dp inset at density 2.0 is stored as 20
    // px.
    gallery.insetPx = with(density) { GalleryInset.toPx() }
}

// Opens the target editor through a new FrameEntry.
private fun dispatchAction(session: Workspace, appState: AppState?, editor: TargetEditorState) {
    // A new FrameEntry is built on every call, and nothing from an earlier call is kept.
    FrameEntry(session, appState).openEditor(editor)
}

// Hands the current frame and the gallery's view mode to a new FrameEntry.
private fun dispatchMap(session: Workspace, appState: AppState?, state: BandSwitchState, gallery: GalleryState) {
    FrameEntry(session, appState).showFrame(state.frame, gallery.viewMode)
}

private fun clearSelection(state: BandSwitchState) {
    state.clearOverlay()
}

// Overlay badge, shown only when there is an overlay.
@Composable
private fun RowScope.SkyMapPane(overlay: DiscoveryOverlay?, active: Boolean, state: BandSwitchState) {
    // Nothing is drawn without an overlay. The badge's close action clears the overlay from the
    // state.
    if (overlay != null) {
        OverlayBadge(overlay, active) { clearSelection(state) }
    }
}

// Clears the gallery's selected catalog object.
private fun clearCatalogObject(gallery: GalleryState) {
    gallery.selectedObject = null
}

private fun onGroupClose(state: BandSwitchState) {
    // Closing the group cancels the pending prompt, just as the Cancel button does.
    state.cancelPending()
}

private fun advanceFrameNext(state: BandSwitchState) {
    state.confirmPending()
}

@Composable
private fun ConfirmButton(state: BandSwitchState) {
    TextButton(onClick = { advanceFrameNext(state) }) { Text("Confirm") }
}

private fun onDismissClick(state: BandSwitchState) {
    state.cancelPending()
}

@Composable
private fun CancelButton(state: BandSwitchState) {
    TextButton(onClick = { onDismissClick(state) }) { Text("Cancel") }
}

@Composable
private fun FrameLabel(prompt: BandSwitchState.Prompt) {
    Text(FrameLabels.label(prompt.kind))
}

/**
 * The count is read from the current frame's plan layout on each call.
 */
private fun getFrameCount(state: BandSwitchState): Int = state.frame.plan.layout.count

// The state's overlay, only while it matches the app state.
private fun findSkyMap(state: BandSwitchState, appState: AppState?): DiscoveryOverlay? =
    state.overlay?.takeIf { appState != null && state.matches(appState) }

// Adds the selected catalog object through the entry, then clears the selection.
private fun addObjectToFrame(state: BandSwitchState, entry: FrameEntry?, count: () -> Int, overlay: () -> DiscoveryOverlay?) {
    val catalogObject: CatalogObject? = state.gallery.selectedObject
    // Nothing happens unless both an entry and a selected object exist. The count and overlay
    // lambdas run only after this check, so they supply the values current at the moment of the
    // add.
    if (entry != null && catalogObject != null) {
        entry.addObject(catalogObject, count(), overlay())
        // The selection is cleared only after addObject returns, so if that call throws, the
        // object stays selected.
        state.gallery.selectedObject = null
    }
}

// Removes the selected catalog object through the entry, then clears the selection.
private fun removeObjectFromFrame(state: BandSwitchState, entry: FrameEntry?, count: () -> Int, overlay: () -> DiscoveryOverlay?) {
    val catalogObject: CatalogObject? = state.gallery.selectedObject
    // This uses the same guard as the add path. With no entry or no selection, nothing is removed
    // and the selection is kept.
    if (entry != null && catalogObject != null) {
        entry.removeObject(catalogObject, count(), overlay())
        state.gallery.selectedObject = null
    }
}

// Switches the gallery to map view.
private fun onFrameClick(gallery: GalleryState) {
    gallery.viewMode = GalleryViewMode.MAP
}

// Chip that switches the gallery to map view.
@Composable
private fun ViewToggleButton(gallery: GalleryState) {
    // Selected is always false, so the chip never looks selected, even while map view is active.
    FilterChip(selected = false, onClick = { onFrameClick(gallery) }, label = { Text("Map") })
}

// Switches the gallery to grid view.
private fun onFrameLongClick(gallery: GalleryState) {
    gallery.viewMode = GalleryViewMode.GRID
}
