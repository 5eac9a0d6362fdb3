/*
 * Draws a full-width save bar for a ConfigTargets tab and sends every save through it: Save writes
 * to the tab's current file, and Save As goes through promptSaveAs and the saveFile callback. The
 * bar shows the file label, the last save message and any outcome error. Two remembered values are
 * shared by the click handlers and the dialog: message holds the last status text, and
 * changedOnDisk holds the file that state.save rejected with FileChangedOnDiskException. A
 * non-null changedOnDisk opens ChangedOnDiskDialog, where the user chooses to reload, overwrite or
 * cancel, and each choice clears it again.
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
import com.taldarix.nightfront.mosaic.Answer
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.mosaic.FileChangedOnDiskException
import com.taldarix.nightfront.mosaic.FileException
import com.taldarix.nightfront.ui.jsonFilter
import com.taldarix.nightfront.ui.saveFile
import java.io.File

@Composable
fun ConfigBar(
    state: ConfigTargets,
    modifier: Modifier = Modifier,
) {
    // An empty string hides the message Text. The value is remembered without keys, so it stays
    // when a different ConfigTargets is passed in.
    var message by remember { mutableStateOf("") }
    // Setting this to a file opens the dialog below, and each dialog action sets it back to null
    // to close it.
    var changedOnDisk by remember { mutableStateOf<File?>(null) }
    // Keyed on state so that a new ConfigTargets instance gets its own derivedStateOf rather than
    // reusing the old one.
    val saveStatus by remember(state) { derivedStateOf { state.computeSaveState() } }
    val outcome = state.outcomeMessage
    // For example, a status of Answer.Yes with an outcome message still gives false, so the filled
    // button is replaced by a disabled outlined one.
    val canSave = saveStatus == Answer.Yes && outcome == null

    Surface(modifier = modifier.fillMaxWidth(), tonalElevation = 2.dp) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fileLabel gets a null name for an untitled tab, plus whether an outcome message
                // is present.
                Text(
                    SaveStatusText.fileLabel(state.file?.name, saveStatus, outcome != null),
                    modifier = Modifier.weight(1f),
                    color = if (state.file != null) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (message.isNotEmpty()) {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.secondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Saves to the tab's current file, or asks for one when the tab has none yet.
                val onSave: () -> Unit = {
                    if (state.file != null) {
                        // runCatching catches any Throwable. A changed-on-disk failure stores its
                        // file to open the dialog instead of showing a message.
                        runCatching { state.save(state.file!!) }
                            .onSuccess { message = "Saved to ${state.file!!.name}" }
                            .onFailure { e ->
                                if (e is FileChangedOnDiskException) {
                                    changedOnDisk = e.file
                                } else {
                                    message = "Save failed: ${e.message}"
                                }
                            }
                    } else {
                        // A tab without a file cannot save in place, so Save falls back to the
                        // Save As flow.
                        promptSaveAs(state, { changedOnDisk = it }, { message = it })
                    }
                }
                HoverTip("Save this config. Highlighted when there are unsaved changes") {
                    // The filled button marks unsaved changes. Otherwise the outlined "Save…"
                    // stays clickable unless an outcome message is present.
                    if (canSave) {
                        Button(onClick = onSave) { Text("Save") }
                    } else {
                        OutlinedButton(onClick = onSave, enabled = outcome == null) { Text("Save…") }
                    }
                }
                HoverTip("Save to a new file and switch this tab to it") {
                    OutlinedButton(
                        onClick = { promptSaveAs(state, { changedOnDisk = it }, { message = it }) },
                        enabled = outcome == null,
                    ) { Text("Save As") }
                }
            }
            // While an outcome message exists it gets its own error-coloured line under the row,
            // and both save buttons are disabled.
            if (outcome != null) {
                Text(
                    outcome,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The dialog is composed outside the Surface whenever changedOnDisk holds a file. On Reload, a
    // null result from reloadSavedSession is treated as success and shows the "Reloaded" text,
    // while a non-null result is shown as the message.
    changedOnDisk?.let { file ->
        ChangedOnDiskDialog(
            state = state,
            file = file,
            onReload = { changedOnDisk = null; message = state.reloadSavedSession() ?: "Reloaded ${file.name} from disk." },
            onOverwrite = {
                changedOnDisk = null
                try {
                    // Retries the same file with confirmOverwriteChangedOnDisk set to true.
                    // changedOnDisk is already cleared, so any failure here ends as a message and
                    // the dialog does not reopen.
                    state.save(file, confirmOverwriteChangedOnDisk = true)
                    message = "Saved to ${file.name}, overwriting the change on disk"
                } catch (e: Throwable) {
                    // A FileException gets the wording from SaveStatusText; any other Throwable
                    // shows its raw message.
                    message = when (e) {
                        is FileException -> SaveStatusText.overwriteFailedMessage(file.name)
                        else -> "Save failed: ${e.message}"
                    }
                }
            },
            onCancel = { changedOnDisk = null; message = "Not saved — ${file.name} changed on disk" },
        )
    }
}

/**
 * Not composable and runs from click handlers, so it reports results through the two callbacks
 * instead of writing ConfigBar's state directly.
 */
private fun promptSaveAs(
    state: ConfigTargets,
    onChangedOnDisk: (File) -> Unit,
    onMessage: (String) -> Unit,
) {
    val current = state.file
    // The start directory is the current file's parent, or else the stored projectsRoot, or else
    // null. For example, /data/a/night.json starts in /data/a and suggests night.json, while an
    // untitled tab suggests session.json.
    val parent = current?.absoluteFile?.parentFile
        ?: AppPreferencesStore.load().projectsRoot?.let(::File)
    saveFile(null, parent, current?.name ?: "session.json", jsonFilter) { selected ->
        // A name typed without an extension gets ".json".
        val target = if (selected.extension.isEmpty()) File("${selected.path}.json") else selected
        // A typed "plan" becomes plan.json here, while "plan.txt" is kept as chosen.
        try {
            state.save(target)
            onMessage("Saved to ${target.name}")
        } catch (e: Throwable) {
            // Splits failures the same way onSave does, so a changed file opens the dialog instead
            // of producing a message.
            when (e) {
                is FileChangedOnDiskException -> onChangedOnDisk(e.file)
                else -> onMessage("Save failed: ${e.message}")
            }
        }
    }
}

@Composable
private fun ChangedOnDiskDialog(
    state: ConfigTargets,
    file: File,
    onReload: () -> Unit,
    onOverwrite: () -> Unit,
    onCancel: () -> Unit,
) {
    // Read on each composition. False disables Reload and appends the extra paragraph explaining
    // why.
    val canReload = state.canReopen()
    // onDismissRequest is onCancel, so dismissing the dialog from outside leaves the file unsaved
    // with the same message as Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("${file.name} changed on disk") },
        text = {
            Text(
                buildString {
                    append("Something else wrote this file after this tab last loaded or saved it — ")
                    append("the NINA plugin, the command-line tool, or NightFront on another machine.")
                    appendLine()
                    appendLine()
                    append("Reload: re-read the file and discard this tab's unsaved config edits, along ")
                    append("with the GA's Pareto front, the selected plan, plan scoring and undo history. ")
                    append("Plan variants come back from their sidecar.")
                    appendLine()
                    appendLine()
                    append("Overwrite: write this tab's config over the file. Whatever the other ")
                    append("program changed — for example a target the NINA plugin moved, enabled or ")
                    append("re-pointed — is lost.")
                    appendLine()
                    if (!canReload) {
                        appendLine()
                        append("Reload is unavailable right now: a solve, a plan generation, an import ")
                        append("or target resolution is still running. Cancel and reload from the ")
                        append("Targets page once it finishes.")
                    }
                },
            )
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reload follows canReload, while Overwrite is always enabled.
                TextButton(onClick = onReload, enabled = canReload) { Text("Reload") }
                TextButton(onClick = onOverwrite) { Text("Overwrite") }
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
