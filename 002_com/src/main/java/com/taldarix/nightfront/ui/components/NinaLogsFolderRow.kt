/*
 * Lays out the source controls for an analysis: a night-log row, an overhead status line, a PHD2
 * guide-log row and an optional store status line, all driven by the one `AnalysisController`
 * taken from the state. `logRootPath` decides whether rescanning and folder picking are enabled.
 * The folder picker and the Ignore button change the store folder through `chooseStoreFolder` and
 * `clearStoreFolder`. Analysis reloads whenever the log root or state name changes, and also on a
 * manual rescan.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.chooseFolder
import java.io.File
import java.nio.file.Path

/**
 * Source controls in two parts. Night logs are read from the nina-logs folder beside the config,
 * so that folder is shown but not pickable. PHD2 guide logs come from this rig's own folder
 * (null until chosen; Analyze reads no guiding without it), chosen with a folder picker.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NinaLogsFolderControls(state: AnalysisState) {
    val controller = state.controller
    // The same flag gates both the Rescan button and the PHD2 folder button, so neither works
    // until a log root exists.
    val rootPresent = controller.logRootPath != null
    // Runs on first composition and again whenever the root path or state name changes, so
    // switching config reloads the analysis without a click.
    LaunchedEffect(controller.logRootPath, state.name) { controller.reloadAnalysis() }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            NightLogsSection(controller, rootPresent)
        }
        Text(
            controller.overheadStatusText(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Phd2LogsSection(controller.configPath, rootPresent, controller)
        }
        // This line is only composed when the controller returns a non-null status, so it takes no
        // space otherwise.
        controller.storeStatusText()?.let { source ->
            Text(
                source,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.NightLogsSection(controller: AnalysisController, rootPresent: Boolean) {
    Text("Night logs", style = MaterialTheme.typography.titleSmall)
    // Falls back to explanatory text while `logRootPath` is null, which is also when the Rescan
    // button below is disabled.
    Text(
        text = controller.logRootPath?.toString()
            ?: "the nina-logs folder beside this config, once it is saved",
        style = MaterialTheme.typography.bodySmall,
    )
    HoverTip("Look for new excerpts in nina-logs (not Processing's Rescan)") {
        // Disabled while the controller is busy, so a rescan cannot start over a running load; it
        // calls the same `reloadAnalysis` as the effect above.
        Button(
            onClick = { rescanNightLogs(controller) },
            enabled = rootPresent && !controller.busy,
        ) { Text("Rescan logs") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.Phd2LogsSection(configPath: Path?, configPresent: Boolean, controller: AnalysisController) {
    Text("PHD2 guide logs", style = MaterialTheme.typography.titleSmall)
    // With `controller.configPath` null, the message depends on the caller's `rootPresent` flag:
    // whether a folder can be chosen yet, or the config must first be saved.
    Text(
        text = configPath?.toString()
            ?: if (configPresent) "not chosen: Analyze reads no guiding" else "Save this config to choose its PHD2 folder.",
        style = MaterialTheme.typography.bodySmall,
    )
    HoverTip("The folder PHD2 saves its guide logs in, for this rig") {
        // Enabled from the same flag that picks the text above, so the button and its message
        // agree.
        Button(onClick = { pickPhd2Folder(configPath, controller) }, enabled = configPresent) {
            FolderButtonLabel(configPath)
        }
    }
    // Ignore only appears once a folder is set, since there is nothing to clear otherwise.
    if (configPath != null) {
        HoverTip("Stop reading PHD2's logs; the files are untouched") { StopReadingButton(controller) }
    }
}

@Composable
private fun FolderButtonLabel(configPath: Path?) {
    // The wording switches on whether a path is already set, e.g. "Change folder…" once one is
    // chosen.
    Text(if (configPath == null) "Choose folder…" else "Change folder…")
}

@Composable
private fun StopReadingButton(controller: AnalysisController) {
    Button(onClick = { stopReadingPhd2Logs(controller) }) { Text("Ignore") }
}

/** Looks for new excerpts in the night logs. */
private fun rescanNightLogs(controller: AnalysisController) {
    controller.reloadAnalysis()
}

private fun onLogFolderPicked(controller: AnalysisController, chosen: File) {
    // Converts the picker's `File` to a `Path` before handing it to the controller.
    controller.chooseStoreFolder(chosen.toPath())
}

private fun pickPhd2Folder(configPath: Path?, controller: AnalysisController) {
    // The picker opens at the current folder when one is set; otherwise it passes null as its
    // starting folder.
    chooseFolder("Choose the folder PHD2 saves its guide logs in", configPath?.toFile()) { chosen ->
        onLogFolderPicked(controller, chosen)
    }
}

/** Forget the PHD2 folder; the log files themselves are untouched. */
private fun stopReadingPhd2Logs(controller: AnalysisController) {
    controller.clearStoreFolder()
}
