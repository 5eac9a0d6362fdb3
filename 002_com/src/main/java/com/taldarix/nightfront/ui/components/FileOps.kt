/*
 * Shows a tab's config save state and routes every save through AnalysisState.save, whose callback
 * reports a Result. Save writes to the current file, while Save As, or Save with no current file,
 * goes through saveToFile to pick a target first. Any save that fails with FileChangedException
 * stores that exception's file in changedOnDisk, which opens ChangedOnDiskDialog. The dialog's
 * Reload, Overwrite and Cancel each clear changedOnDisk before acting; Reload shows
 * reloadFromDisk's non-null message, or a "Reloaded" note when it returns null. The saveText and
 * changedOnDisk state lives in ConfigBar, and saveToFile changes it only through the setters it is
 * handed.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.FileChangedException
import com.taldarix.nightfront.ui.FileException
import com.taldarix.nightfront.ui.Notices
import com.taldarix.nightfront.ui.TriState
import com.taldarix.nightfront.ui.jsonFilter
import com.taldarix.nightfront.ui.saveFile
import java.io.File

/**
 * Status bar for a tab's config: the file's save state, a Save / Save As row,
 * any config error, and a dialog when the file changed on disk.
 */
@Composable
fun ConfigBar(
    state: AnalysisState,
    modifier: Modifier = Modifier,
) {
    // Status text from the last save, reload or cancel. It is shown beside the file label only
    // while it is non-empty, and it is set to "Saving…" before each save call so the label changes
    // before the callback returns.
    var saveText by remember { mutableStateOf("") }
    // Set when a save found the file changed on disk since this tab last
    // loaded or saved it; shows the reload / overwrite / cancel dialog.
    var changedOnDisk by remember { mutableStateOf<File?>(null) }
    // Keyed on state, so a new AnalysisState gets a new derived value, and derivedStateOf
    // recomputes unsavedChanges() when the Compose state it reads changes.
    val overwriteConfirm by remember(state) {
        derivedStateOf { state.unsavedChanges() }
    }
    val err = state.configError()
    // Both buttons need no config error and no busy state.
    val enabled = err == null && !state.isBusy
    // Picks the filled Save button only for TriState.Yes with the buttons enabled; a Yes alongside
    // a config error still shows the outlined, disabled one.
    val showSave = overwriteConfirm == TriState.Yes && enabled

    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 2.dp) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Null when the tab has no file yet; describeSaveState then receives a null name.
                val nameFile = state.currentFile
                val saveStatusLabel =
                    FileStatusText.describeSaveState(
                        nameFile?.name,
                        overwriteConfirm,
                        err != null,
                    )
                // Takes the leftover row width and ellipsizes, so a long file name cannot push the
                // buttons off the row.
                Text(
                    text = saveStatusLabel,
                    modifier = Modifier.weight(1f),
                    color =
                        if (state.currentFile != null) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (saveText.isNotEmpty()) {
                    Text(
                        text = saveText,
                        color = MaterialTheme.colorScheme.secondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // With a current file, saves in place; without one, it behaves like Save As and
                // asks for a target through saveToFile.
                val onSave: () -> Unit = {
                    val file = state.currentFile
                    if (file != null) {
                        saveText = "Saving…"
                        state.save(file) { res: Result<Unit> ->
                            res.onSuccess {
                                saveText = "Saved to ${file.name}"
                            }
                            res.onFailure { t ->
                                when (t) {
                                    is FileChangedException -> {
                                        // Clears the status so only the dialog speaks, and the
                                        // exception's file, not necessarily currentFile, becomes
                                        // the dialog's subject.
                                        saveText = ""
                                        changedOnDisk = t.file
                                    }
                                    else -> saveText = "Save failed: ${t.message}"
                                }
                            }
                        }
                    } else {
                        saveToFile(
                            state = state,
                            onChangedOnDisk = { changedOnDisk = it },
                            onStatus = { saveText = it },
                        )
                    }
                }
                HoverTip("Save this config. Highlighted when there are unsaved changes") {
                    if (showSave) {
                        // No enabled flag is needed here, because showSave already requires
                        // enabled.
                        Button(onClick = onSave) {
                            Text("Save")
                        }
                    } else {
                        OutlinedButton(onClick = onSave, enabled = enabled) {
                            Text("Save")
                        }
                    }
                }
                // Always opens the picker, even when the tab already has a file.
                HoverTip("Save to a new file and switch this tab to it") {
                    OutlinedButton(
                        onClick = {
                            saveToFile(
                                state = state,
                                onChangedOnDisk = { changedOnDisk = it },
                                onStatus = { saveText = it },
                            )
                        },
                        enabled = enabled,
                    ) {
                        Text("Save As…")
                    }
                }
            }

            // The error shows in a second row under the buttons; while it is non-null, both Save
            // buttons stay disabled.
            if (err != null) {
                Text(
                    text = err,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Reload, overwrite, or cancel the save.
    changedOnDisk?.let { file ->
        ChangedOnDiskDialog(
            state = state,
            file = file,
            onReload = {
                changedOnDisk = null
                saveText = state.reloadFromDisk()
                    ?: "Reloaded ${file.name} from disk."
            },
            onOverwrite = {
                changedOnDisk = null
                saveText = "Saving…"
                state.save(file, true) { res: Result<Unit> ->
                    res.onSuccess {
                        // Reached only after the user chose Overwrite, which repeats the save with
                        // true as the second argument.
                        saveText = "Saved to ${file.name}, overwriting the change on disk"
                    }
                    // A FileException here gets the read-only message for the file name; any other
                    // failure shows its own message.
                    res.onFailure { t ->
                        saveText =
                            when (t) {
                                is FileException -> FileStatusText.readOnlyMessage(file.name)
                                else -> "Save failed: ${t.message}"
                            }
                    }
                }
            },
            onCancel = {
                changedOnDisk = null
                saveText = "Not saved — ${file.name} changed on disk"
            },
        )
    }
}

/**
 * Explains what Reload and Overwrite each discard and then runs the caller's choice. Only Reload
 * is gated on canReload, and dismissing the dialog counts as Cancel.
 */
@Composable
private fun ChangedOnDiskDialog(
    state: AnalysisState,
    file: File,
    onReload: () -> Unit,
    onOverwrite: () -> Unit,
    onCancel: () -> Unit,
) {
    // Read on each composition, not remembered, so a recomposition after blocking work ends can
    // enable Reload while the dialog is open.
    val canReload = state.canReload()
    // Remembered per file, so diskChanges runs once for each file shown rather than on every
    // recomposition; a null notice is left out of the text.
    val diskNote = remember(file) { Notices.changedOnDiskNotice(state.diskChanges(file)) }
    // Also computed once per file; a null location adds nothing.
    val location = remember(file) { DialogMessages.siteLocation(state.siteOf(file)) }
    val message =
        buildString {
            appendLine(
                "Something else wrote this file after this tab last loaded or saved it — " +
                    "the NINA plugin, the command-line tool, or NightFront on another machine.",
            )
            appendLine()
            appendLine(
                "Reload: re-read the file and discard this tab's unsaved config edits, along " +
                    "with the GA's Pareto front, the selected plan, plan scoring and undo history. " +
                    "Plan variants come back from their sidecar.",
            )
            appendLine()
            append(
                "Overwrite: write this tab's config over the file. Whatever the other " +
                    "program changed — for example a target the NINA plugin moved, enabled or " +
                    "re-pointed — is lost.",
            )
            // Both optional notes go at the end of the Overwrite paragraph, since they describe
            // what overwriting would lose.
            if (diskNote != null) append(" $diskNote")
            if (location != null) append(" $location")
            appendLine()
            // This paragraph shows only when Reload is disabled, and it tells the user why.
            if (!canReload) {
                appendLine()
                append(
                    "Reload is unavailable right now: a solve, a plan generation, an import " +
                        "or target resolution is still running. Cancel and reload from the " +
                        "Targets page once it finishes.",
                )
            }
        }
    // Tapping outside or pressing back runs onCancel, which clears changedOnDisk and sets the "Not
    // saved" status just like the Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onReload, enabled = canReload) {
                    Text("Reload")
                }
                // Overwrite is never disabled, so the user can always replace the file on disk.
                TextButton(onClick = onOverwrite) {
                    Text("Overwrite")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
        },
        title = { Text("${file.name} changed on disk") },
        text = { Text(message) },
    )
}

/**
 * Asks for a file, starting in the current file's folder or else the last
 * remembered folder, and saves [state]'s config there. A file that changed on
 * disk is passed to [onChangedOnDisk]; progress and results go to [onStatus].
 */
private fun saveToFile(
    state: AnalysisState,
    onChangedOnDisk: (File) -> Unit,
    onStatus: (String) -> Unit,
) {
    val prevFile = state.currentFile
    // Uses absoluteFile so that a relative path keeps a parent. For example,
    // File("a.json").parentFile is null, while its absolute form yields the working folder. With
    // no current file, it falls back to the stored lastConfigDir, and otherwise to null.
    val initialDirectory: File? =
        prevFile?.absoluteFile?.parentFile
            ?: AppPreferencesStore
                .load()
                .lastConfigDir
                ?.let { dir -> File(dir) }
    // Offers the current name, so a Save As from an open file starts out pointing at that same
    // file.
    val initialFileName = prevFile?.name ?: "session.json"
    saveFile(null, initialDirectory, initialFileName, jsonFilter) { chosen: File ->
        // A name typed without an extension gets ".json".
        val target = if (chosen.extension.isEmpty()) File(chosen.path + ".json") else chosen
        // For example, choosing /x/night saves to /x/night.json, while night.v2 is kept as is
        // because its extension is v2.
        onStatus("Saving…")
        // Saves to the chosen target, not currentFile; the Save As tooltip says the tab then
        // switches to it.
        state.save(target) { res: Result<Unit> ->
            res.onSuccess { onStatus("Saved to ${target.name}") }
            res.onFailure { t ->
                when (t) {
                    is FileChangedException -> {
                        // Handled as in onSave: the status is cleared and the dialog takes over
                        // through onChangedOnDisk.
                        onStatus("")
                        onChangedOnDisk(t.file)
                    }
                    else -> onStatus("Save failed: ${t.message}")
                }
            }
        }
    }
}
