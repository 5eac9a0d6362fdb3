package com.taldarix.nightfront.ui.sky

import androidx.compose.b.f.a
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.skymap.MosaicPlan
import com.taldarix.nightfront.mosaic.AppState
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.components.CardCharts
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.components.InfoTip
import java.time.LocalDate

private val ButtonSizeLarge = 48.dp

private val ButtonSizeSmall = 24.dp

/**
 * The write-back buttons for a frame. Nothing is shown while a write is running or the
 * config is not writable. A frame without a target offers to add it to the planned
 * targets (when it can be added); a frame bound to a target offers to move that target
 * to the frame or to stop moving it.
 *
 * @param frame the frame pane state
 * @param tab the current tab
 */
@Composable
private fun FrameWriteButtons(
    frame: FramePaneState,
    tab: AppState
) {
    // Nothing is offered while a write is running or the config cannot be written, so no second
    // write can start from here.
    if (frame.isBusy || frame.writeState != ConfigState.WRITABLE) {
        return
    }
    val target = frame.target
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.k()
    ) {
        if (target == null) {
            // A frame with no target gets an add button only when a new target can be built from
            // it.
            if (frame.newTarget != null) {
                InfoTip.show("Add this frame (or mosaic) to the config's Planned targets, then save the config.") {
                    AddToPlannedButton(frame)
                }
            }
        } else {
            InfoTip.show("Move the target to where the frame is now, at this rotation, and save the config. A mosaic moves whole.") {
                actionButton(tab, frame)
            }
            InfoTip.show("Stop moving this target: the frame stays where it is, as a new one you can create.") {
                PanelContent(frame)
            }
        }
    }
}

/**
 * The write dialogs for [frame]: the pose dialog while the frame has a pose, and the
 * confirmation for a pending move of its target.
 *
 * @param frame the frame pane state
 * @param tab the current tab
 */
@Composable
fun FrameWriteDialogs(
    frame: FramePaneState,
    tab: AppState
) {
    // The tab label is resolved once and shared by both dialogs so they name the same tab.
    val tabName = BlockReasons.TabStyleResolver.label(tab)
    if (frame.hasPose) {
        // The grid is null for a single frame, and the icon and name field take that null as a
        // plain frame.
        val grid = frame.pose?.grid
        AlertDialog(
            onDismissRequest = { hideWriteDialog(frame) },
            confirmButton = { renderWriteDialogs(frame, tab) },
            dismissButton = { PanelActions(frame) },
            title = { renderFrameIcon(grid) },
            text = { renderFrameNameField(frame, tabName, grid) }
        )
    }
    val change = frame.moveChange
    // The confirmation shows only while a move is pending; confirming applies it for this tab and
    // dismissing clears it.
    if (change != null) {
        val title = FrameMessages.instance.moveTitle(change)
        val message = FrameMessages.instance.moveDetails(change, tabName)
        val confirmLabel = "Move and save"
        ConfirmDialog.show(
            title,
            message,
            confirmLabel,
            onConfirm = { applyFrameSelection(frame, tab, change) },
            onDismiss = { clearFrameSelection(frame) }
        )
    }
}

/**
 * The charts for the frame target: a headline, then the charts at the frame's position
 * for today's date at the state's location, with its twilight, exposure and horizon
 * profile, and a caption. Only the headline is shown while no position is known; a
 * marker shows while the position is being updated.
 *
 * @param frame the frame pane state
 * @param state the config state
 * @param name the target name
 * @param grid the mosaic grid (null for a single frame or no pose)
 */
@Composable
private fun FrameCharts(
    frame: FramePaneState,
    state: ConfigTargets,
    name: String?,
    grid: MosaicPlan?
) {
    Text(FrameMessages.instance.nameLabel(name, grid), style = MaterialTheme.typography.n())
    // Without a known sky point only the headline shows; the charts need RA and Dec.
    val point = frame.chartState.skyPoint ?: return
    val location = state.location
    val twilight = state.twilight
    // Today's date in the location's own time zone, recomputed when the location changes.
    val date = remember(location) {
        LocalDate.now(LocationZoneResolver.resolveZone(location))
    }
    // Night length depends on the local date, so it is computed after the date is fixed.
    val floatExtent = CardCharts.rememberMaxNightHours(location, twilight, date)
    val visibility = CardCharts.rememberTonightInputs(location, twilight)
    // The marker only overlays; the charts below still draw from the current point while it
    // updates.
    if (frame.chartState.loading) {
        OverlapBox("updating…", true)
    }
    CardCharts.drawCharts(
        point.raDeg,
        point.decDeg,
        location,
        twilight,
        state.exposure,
        floatExtent,
        date,
        visibility,
        state.horizonProfile,
        Modifier.a(),
        ButtonSizeLarge,
        ButtonSizeSmall
    )
    OverlapBox(FrameMessages.instance.twilightHint(name))
}
