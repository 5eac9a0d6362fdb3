/*
 * A settings chip opens a desktop dialog window of machine-wide settings. Whether that window is
 * shown, and which section it displays, are both held on the workspace's AppSettingsState. The
 * window builds one WorkspaceController from that state's scope and hands it to the Paths and
 * Appearance sections. Those sections read current values straight from ProcessingSettingsStore
 * and ThemeState, and apply changes either through store setters or through controller methods.
 * Cleaning the working folder takes two calls: cleanWorkingFolder fills cleanSummary, which shows
 * a confirm dialog, and confirming calls cleanWorkingFolderNow.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.processing.CalibrationEngine
import com.taldarix.nightfront.ui.ProcessingSettingsStore
import com.taldarix.nightfront.mosaic.AppSettingsState
import com.taldarix.nightfront.ui.WorkspaceController
import com.taldarix.nightfront.ui.MachineInfo
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.mosaic.SettingsSection
import com.taldarix.nightfront.mosaic.SettingsSummaries
import com.taldarix.nightfront.ui.settings.NotificationsChip
import com.taldarix.nightfront.ui.settings.PathRow as PathPickerRow
import com.taldarix.nightfront.ui.settings.chooseFile
import com.taldarix.nightfront.ui.settings.chooseFolder
import com.taldarix.nightfront.ui.settings.defaultPixInsightPath
import com.taldarix.nightfront.ui.settings.defaultSirilPath
import com.taldarix.nightfront.ui.settings.defaultWorkingFolder
import com.taldarix.nightfront.ui.settings.toolNotSetHint
import com.taldarix.nightfront.ui.sky.SkyPathsSection
import com.taldarix.nightfront.ui.theme.ThemeMode
import com.taldarix.nightfront.ui.theme.ThemeState

/**
 * Chip that opens the app-wide settings window. These settings belong to this computer and are
 * shared by every open tab.
 */
@Composable
fun AppSettingsButton(
    workspace: Workspace,
) {
    // isOpen on this shared state is the one flag that the chip's click, the window's close
    // request and the sky-paths callback all write, and the window exists only while it is true.
    val settings = workspace.appSettings
    InfoTip("This computer's settings, shared by every tab") {
        TextButton(onClick = { settings.isOpen = true }) {
            Text("⚙ App settings")
            // The dot is composed inside the button's content beside the label, so it shares the
            // button's click target and opens the same window.
            if (workspace.hasListener) {
                InfoTip("Serving processing jobs to other machines") {
                    Text("●")
                }
            }
        }
    }

    // Because the window is composed only while isOpen is true, dismissing it drops everything
    // remembered inside it, such as the dialog state, scroll position and controller, and these
    // are rebuilt on the next open.
    if (settings.isOpen) {
        AppSettingsWindow(
            workspace,
            settings,
            onDismiss = { settings.isOpen = false },
        )
    }
}

@Composable
private fun AppSettingsWindow(
    workspace: Workspace,
    settings: AppSettingsState,
    onDismiss: () -> Unit,
) {
    // The dialog opens at 720 by 820 dp, and its close request goes to onDismiss, which clears
    // isOpen.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 720.dp, height = 820.dp),
        title = "App settings",
    ) {
        // Re-applies the colour scheme read from the surrounding theme, so the dialog content and
        // its Surface background use the same colours as the calling window.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme) {
            Surface(color = MaterialTheme.colorScheme.background) {
                Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "This computer only — applies to every open tab, never saved in a config, never read by the NINA plugin.",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The tab row gets every SettingsSection entry, the current one, a setter, a
                    // label function and a tooltip from SettingsSummaries; picking a tab writes
                    // settings.section, which selects the branch of the when below.
                    SegmentedTabRow(
                        SettingsSection.entries,
                        settings.section,
                        { settings.section = it },
                        { it.label },
                        tooltip = { SettingsSummaries.summaryOf(it) },
                    )
                    // The one scroll state is shared by the scrolling column and the scrollbar
                    // adapter, so dragging either moves both. It is not keyed to the section, so
                    // switching tabs keeps the current offset.
                    val scrollState = rememberScrollState()
                    // Keyed on the settings object, so the controller is recreated only when a
                    // different AppSettingsState arrives, not on every recomposition.
                    val controller = remember(settings) { WorkspaceController(settings.scope) }
                    // weight(1f) gives this box all the height left after the notice and tab row.
                    // The column's 12 dp end padding leaves room for the scrollbar, which is
                    // overlaid at the box's right edge.
                    Box(Modifier.weight(1f)) {
                        Column(
                            Modifier.fillMaxSize().padding(end = 12.dp).verticalScroll(scrollState),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Only the Paths and Appearance sections receive the controller;
                            // Server gets just the workspace and Notifications takes nothing.
                            when (settings.section) {
                                SettingsSection.Paths -> PathsChip(workspace, controller)
                                SettingsSection.Server -> ProcessingServerChip(workspace)
                                SettingsSection.Notifications -> NotificationsChip()
                                SettingsSection.Appearance -> AppearanceChip(controller)
                            }
                        }
                        VerticalScrollbar(
                            rememberScrollbarAdapter(scrollState),
                            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Here the parameter named settings is the WorkspaceController, not the AppSettingsState.
 */
@Composable
private fun PathsChip(workspace: Workspace, settings: WorkspaceController) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Calibration engine:", style = MaterialTheme.typography.bodyMedium)
        // Each radio button's checked state comes from the stored pipeline, but clicks do not
        // write the store directly: they go to validateSelection, and engineBlockReason below is
        // shown whenever it is non-null.
        CalibrationEngine.entries.forEach { engine ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = ProcessingSettingsStore.getProcessingPipeline() == engine,
                    onClick = { settings.validateSelection(engine) },
                )
                Text(engine.label, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    settings.engineBlockReason?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    EngineStatusRow()
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This option bypasses the controller, reading and writing ProcessingSettingsStore
            // directly on every toggle.
            Checkbox(
                checked = ProcessingSettingsStore.isEnabled(),
                onCheckedChange = { ProcessingSettingsStore.setEnabled(it) },
            )
            Text(
                "Offer to blink flat subs before building master flats",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            "When on, pressing Build asks first if any ticked flat group has not been blinked this session. Building without blinking is always one click away — this only decides whether that click is offered up front.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    HorizontalDivider()
    // The arguments are label, current value, hint shown when unset, choose action and clear
    // action; clearing passes null to the setter. The hint receives the tools folder from
    // MachineInfo.current, which is null when there is no current MachineInfo.
    PathPickerRow(
        "PixInsight executable",
        ProcessingSettingsStore.getPixInsightPath(),
        toolNotSetHint("PixInsight", MachineInfo.current?.toolsDir, defaultPixInsightPath()),
        {
            chooseFile("Choose the PixInsight executable", ProcessingSettingsStore.getPixInsightPath()) {
                ProcessingSettingsStore.setPixInsightPath(it)
            }
        },
        { ProcessingSettingsStore.setPixInsightPath(null) },
    )
    PathPickerRow(
        "Siril executable (siril-cli.exe)",
        ProcessingSettingsStore.getSirilPath(),
        toolNotSetHint("Siril", MachineInfo.current?.toolsDir, defaultSirilPath()),
        {
            // Unlike the PixInsight chooser, this call also passes defaultSirilPath as a function
            // reference.
            chooseFile(
                "Choose the Siril executable (siril-cli.exe)",
                ProcessingSettingsStore.getSirilPath(),
                ::defaultSirilPath,
            ) {
                ProcessingSettingsStore.setSirilPath(it)
            }
        },
        { ProcessingSettingsStore.setSirilPath(null) },
    )
    // The Projects root is changed through the controller's updateSourceFolder, both when a folder
    // is picked and when it is cleared with null, rather than through a store setter as the tool
    // paths are.
    PathPickerRow(
        "Projects root",
        ProcessingSettingsStore.getDataFolder(),
        "the folder holding one sub-folder per imaging system, each with its projects and a master-calibration library",
        {
            chooseFolder("Choose the Projects root", ProcessingSettingsStore.getDataFolder()) {
                settings.updateSourceFolder(it)
            }
        },
        { settings.updateSourceFolder(null) },
    )
    Text(
        "A network path keeps frames off this machine's disk; a local copy is much faster — about 0.2 s per frame against 0.8–3.2 s over the network, so hydrating a project you are actively working on is usually worth the space. ⚠️ An on-demand sync folder is the one to avoid: NightFront reads only each file's header, but touching a placeholder downloads the whole file. Online-only files are skipped and counted, never fetched.",
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )
    // The working folder is changed through updateFolderLabel, and any message it leaves in
    // folderLabel is shown below in the error colour.
    PathPickerRow(
        "Working folder (intermediate frames)",
        ProcessingSettingsStore.getWorkingFolder(),
        "not set — using ${defaultWorkingFolder()} on the system drive; a stack can need tens of GB here, so pick a drive with room",
        {
            chooseFolder("Choose the working folder", ProcessingSettingsStore.getWorkingFolder()) {
                settings.updateFolderLabel(it)
            }
        },
        { settings.updateFolderLabel(null) },
    )
    settings.folderLabel?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        "Scripts, logs and intermediate frames go here while a run is in progress. Intermediates are removed when a run succeeds, unless “Keep intermediate frames” is on — then they stay here and the run panel reports their size with a link to the folder. Frames left by a run that was killed or crashed are swept at the start of the next one; kept ones never are. A job another computer sends here keeps its files under \"remote jobs\\<job id>\\\" inside it, which Clean working folder never touches. ⚠️ Must be a local drive: PixInsight cannot write to a network share and fails silently if asked to.",
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The blocking message is read once for this row. While it is non-null the button is
        // disabled and the message replaces the description text; the button is also disabled
        // while cleaning is true.
        val blockedReason = settings.blockingTabMessage
        InfoTip("Delete leftover frames from finished runs. Asks first") {
            OutlinedButton(
                onClick = { settings.cleanWorkingFolder() },
                enabled = blockedReason == null && !settings.cleaning,
            ) {
                Text(if (settings.cleaning) "Working…" else "Clean working folder…")
            }
        }
        Text(
            blockedReason
                ?: "Removes intermediate frames from every working folder this machine has used. Scripts, logs and run results are kept.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    settings.cleanStatus?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A non-null cleanSummary is what shows the confirm dialog. Confirming is allowed only when
    // blockingTabMessage is null, re-read here because blockedReason is local to the row above.
    // For example, 5,368,709,120 bytes divided by 1,073,741,824 displays as 5.0 GB. Dismissing
    // clears the summary, which removes the dialog.
    settings.cleanSummary?.let { preview ->
        ConfirmDialog(
            "Clean working folder?",
            // bytes shown in GiB
            "Removes ${preview.files} intermediate frame file(s), freeing about ${"%.1f".format(preview.bytes / 1_073_741_824.0)} GB.\n\nScripts, logs and every run result are kept, so calibration and stacking history — what has already been calibrated, and what each run did — is untouched. Frames you asked to keep are removed too.",
            "Clean",
            settings.blockingTabMessage == null,
            settings.blockingTabMessage,
            onConfirm = { settings.cleanWorkingFolderNow() },
            onDismiss = { settings.clearCleanSummary() },
        )
    }
    // The callback starts the workspace listener and then closes this window by clearing the same
    // isOpen flag that onDismiss uses.
    SkyPathsSection(workspace) {
        workspace.startListening()
        workspace.appSettings.isOpen = false
    }
}

/**
 * The parameter named settings is the WorkspaceController; the theme choice is read from
 * ThemeState but changed only through selectSession.
 */
@Composable
private fun AppearanceChip(settings: WorkspaceController) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Theme:", style = MaterialTheme.typography.bodyMedium)
        // One radio button and label is drawn per ThemeMode entry; only DARK is labelled Dark, and
        // every other entry is labelled Light.
        ThemeMode.entries.forEach { mode ->
            RadioButton(
                selected = ThemeState.current == mode,
                onClick = { settings.selectSession(mode) },
            )
            Text(
                if (mode == ThemeMode.DARK) "Dark" else "Light",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Any error the controller holds is shown here, below the theme choices, whenever it is
    // non-null.
    settings.error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        "Applies to every NightFront window on this computer.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
}
