package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.MosaicGeometry
import com.taldarix.nightfront.skymap.SkyPlacement
import com.taldarix.nightfront.mosaic.Answer
import com.taldarix.nightfront.ui.ConfigTab
import com.taldarix.nightfront.ui.dialogs.reloadMessage
import com.taldarix.nightfront.ui.dialogs.reloadTitle
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.widgets.WithTooltip

/**
 * The card beside the sky canvas for one frame: where it points, what the
 * chosen config says about its site, the mosaic knobs and the hints. Offers a
 * reload when the config changed on disk, behind a confirmation.
 */
@Composable
private fun FrameCard(
    frame: FrameEditor,
    tab: ConfigTab?,
    chosen: ConfigChoice?,
    narrowbandOff: Boolean,
    modifier: Modifier,
) {
    var confirmingReload by remember { mutableStateOf(false) }
    val config = tab?.config
    // Keyed on config so switching tabs rebuilds the derived state against the new config; with no
    // config, nothing counts as unsaved.
    val unsaved by remember(config) { derivedStateOf { config?.unsavedChanges ?: Answer.No } }

    // Padding comes before verticalScroll, so the padding stays fixed while the content scrolls
    // inside it.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Framing is read once and reused by the title and the details below.
        val framing = frame.framing
        Text(
            FrameText.title(tab?.let { TabNames.configName(it) }, framing?.panels, frame.viewOnly, frame.label),
            style = MaterialTheme.typography.titleMedium,
        )
        frame.notice?.let { notice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Note(notice, true, Modifier.weight(1f))
                TextButton(onClick = { frame.clearNotice() }) { Text("Dismiss") }
            }
        }
        if (narrowbandOff) {
            Note("The narrowband survey is switched off in the survey picker, so DSS2 color is shown.", true)
        }
        // Details need both a tab and a framing; lacking either, only the prompt to choose a
        // config is shown.
        if (tab != null && framing != null) {
            val configName = TabNames.configName(tab)
            val status = chosen?.status
            frame.siteNote?.let { Note(it, true) }
            // Move hints apply only to frames that can be edited.
            if (!frame.viewOnly) {
                frame.moveNote?.let { Note(it, true) }
            }
            FrameText.statusNote(status)?.let { Note(it, true) }
            if (status == ConfigStatus.CHANGED_ON_DISK) {
                WithTooltip("Re-read this config from disk, discarding this tab's unsaved changes.") {
                    // Reload needs a file on disk to re-read, so it is disabled for a config that
                    // has none.
                    TextButton(
                        onClick = { confirmingReload = true },
                        enabled = tab.config.file != null,
                    ) { Text("Reload") }
                }
            }
            // A blocked placement shows only its reason; with no placement, no position rows are
            // shown.
            when (val placement = frame.placement) {
                is SkyPlacement.Blocked -> Note(placement.reason, true)
                is SkyPlacement.Placed -> {
                    InfoRow("Center", FrameText.center(framing.ra, framing.dec))
                    InfoRow("Rotation", FrameText.rotation(placement.rotationDegrees) + " (NINA's convention)")
                    InfoRow("Panels", FrameText.panels(framing.panels))
                    frame.field?.let { InfoRow("Field", FrameText.size(it.widthDegrees to it.heightDegrees)) }
                    MosaicGeometry.coverage(framing, frame.field)?.let { InfoRow("Covers", FrameText.size(it)) }
                }
                null -> {}
            }
            InfoRow("Config", FrameText.config(configName, status))
            // Whether the answer is Yes also decides the wording of the reload warning below.
            InfoRow("File", FrameText.file(unsaved, tab.config.file != null))
            MosaicControls(frame, tab)
            HorizontalDivider()
            ConfigActions(frame, tab.config, configName, framing.panels)
            HorizontalDivider()
            Note(
                if (frame.viewOnly) "View only: drag to look around."
                else "Drag the frame to move it, or double-click empty sky to move it there; drag the round handle to turn it. Arrow keys and [ ] nudge (Shift for more). Nothing is written to the config until you press Create or Move.",
            )
            Note("Click a dashed outline to frame that target; clicking changes nothing.")
            Note("Nothing is sent to NINA.")
        } else {
            Note("Choose a config under Frame for to see what to expect from its site.")
        }
    }

    // The dialog sits outside the Column and shows only while a config exists; confirming reloads
    // the config captured here and clears the flag first.
    if (confirmingReload && config != null) {
        ConfirmDialog(
            title = reloadTitle(config),
            message = reloadMessage(unsaved == Answer.Yes),
            confirmLabel = "Reload",
            onConfirm = {
                confirmingReload = false
                frame.reload(config)
            },
            onDismiss = { confirmingReload = false },
        )
    }
}
