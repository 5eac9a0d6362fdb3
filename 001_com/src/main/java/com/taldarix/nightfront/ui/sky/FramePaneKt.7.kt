package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.skymap.Mosaic
import com.taldarix.nightfront.mosaic.FileDialogs
import com.taldarix.nightfront.ui.FrameSetLoader
import java.io.File

@Composable
private fun MosaicControls(
    controller: FramePaneState,
) {
    // Without a mosaic the controls are not drawn at all, rather than drawn disabled.
    val mosaic = controller.mosaic ?: return
    // Editing is locked while the controller is busy, so a stepper change cannot overlap running
    // work.
    val enabled = !controller.isBusy

    Surface {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Mosaic", style = MaterialTheme.typography.labelLarge)
            // The steppers only edit grid mosaics; other layouts ignore the change.
            IntStepper(mosaic.columns, enabled) { columns ->
                (mosaic as? Mosaic.Grid)?.let { grid ->
                    controller.updateMosaic(MosaicEditor.withColumns(grid, columns))
                }
            }
            Text("\u00d7", style = MaterialTheme.typography.labelLarge)
            IntStepper(mosaic.rows, enabled) { rows ->
                (mosaic as? Mosaic.Grid)?.let { grid ->
                    controller.updateMosaic(MosaicEditor.withRows(grid, rows))
                }
            }
        }
    }
}

@Composable
private fun MosaicSpecField(
    controller: FramePaneState,
) {
    val mosaic = controller.mosaic ?: return

    TextInput(mosaic.spec, !controller.isBusy) { text ->
        // Input that cannot be applied leaves the mosaic unchanged.
        MosaicEditor.applyInput(mosaic as Mosaic.Grid, text)?.let { updated ->
            controller.updateMosaic(updated)
        }
    }
}

@Composable
private fun FrameBar(
    state: FrameScreenState,
    loader: FrameSetLoader,
    enabled: Boolean,
    frameItems: List<FrameRow>,
    selectedFrame: FrameRow?,
) {
    val frameScreen = state.frameScreen

    Surface {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FrameForMenu(state, loader, frameItems, selectedFrame)
            // The chip is never shown as selected. It acts only as a button that resets the view.
            FilterChip(
                selected = false,
                onClick = { frameScreen.resetView() },
                label = { Text("Reset") },
                enabled = enabled,
            )
        }
    }
}

@Composable
private fun FrameForMenu(
    state: FrameScreenState,
    loader: FrameSetLoader,
    frameItems: List<FrameRow>,
    selectedFrame: FrameRow?,
) {
    val controller = state.controller
    val frameScreen = state.frameScreen
    // Menu visibility is local to this composable and starts closed.
    var menuExpanded by remember { mutableStateOf(false) }

    Box {
        // The width cap and single ellipsized line keep a long config title from pushing the Reset
        // chip out of the row.
        TextButton(
            onClick = { menuExpanded = true },
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Text(
                "Frame for: ${selectedFrame?.title ?: "Choose a config"} \u25be",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // With no rows, a disabled placeholder fills the list. The open-file entry below the
            // divider is still offered, so a frame set can be loaded from an empty menu.
            if (frameItems.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("(open a frame set first)") },
                    onClick = { },
                    enabled = false,
                )
            }
            // Each entry closes the menu before selecting, and sends the current frame rectangle
            // along with the row's config. Rows that are not enabled cannot be picked.
            for (row in frameItems) {
                DropdownMenuItem(
                    text = { Text(row.title) },
                    onClick = {
                        menuExpanded = false
                        controller.selectConfig(row.key, row.config.toSelection(), frameRect(frameScreen))
                    },
                    enabled = row.isEnabled,
                )
            }
            HorizontalDivider()
            // Loading a file selects the whole frame set at once. A failed load reports the file
            // name and the error's message, or its toString when the message is null, and leaves
            // the current selection unchanged.
            DropdownMenuItem(
                text = { Text("(open a frame set file)") },
                onClick = {
                    menuExpanded = false
                    val from = AppPreferencesStore.current.lastFrameDirectory?.let { File(it) }
                    FileDialogs.openFile(null, from, FileDialogs.jsonFilter) { chosen ->
                        loader.load(chosen, false)
                            .onSuccess { frameSet ->
                                controller.selectConfig(
                                    frameSet.key,
                                    FrameSelection.of(frameSet),
                                    frameRect(frameScreen),
                                )
                            }
                            .onFailure { e ->
                                controller.showMessage(
                                    FrameMessages.loadFailed(chosen.name, e.message ?: e.toString())
                                )
                            }
                    }
                },
            )
        }
    }
}
