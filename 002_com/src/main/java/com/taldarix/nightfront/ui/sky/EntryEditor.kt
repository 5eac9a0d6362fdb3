/*
 * Opens one gallery entry for editing and saves its title and notes back. EntryEditor carries the
 * entry's id and the details form to start from, which seedFor builds from the stored entry.
 * EntryEditorPane keeps the typed title and notes. On Save it launches exportAndApply in a
 * coroutine, passing a copy of the seed with the new text and its running, saving, error and
 * visible flags. The pane closes itself, refreshing the gallery index and clearing the sky state's
 * editor, once visible is false with no save pending and no error; Cancel clears the editor at
 * once.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.EntryFormMapper
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.PostSystem
import kotlinx.coroutines.launch
import com.taldarix.nightfront.ui.ScreenState

/** The gallery entry [id] open in the editor for [action], with the form it starts from ([seed]). */
class EntryEditor(val id: String, val action: String, val seed: EditDetailsInput?) {
    companion object {
        /** The entry's details form; an entry without a system takes that of the open config its rig names. */
        fun seedFor(entry: GalleryEntry, tabs: List<ScreenState>): EditDetailsInput {
            val form = EntryFormMapper.toForm(entry)
            // A form that already names a system is kept as it is.
            if (form.systemId != null) return form
            // Otherwise the first open config whose name equals the entry's rig supplies the
            // system. For rig "R1" with no open config named "R1", systemId stays null.
            return form.copy(systemId = tabs.firstOrNull { it.model.name == entry.rig }?.model?.systemId())
        }
    }
}

/**
 * The entry editor over the gallery: the entry's title and notes, saved into the gallery through the entry form
 * ([exportAndApply]: a refused form says why and stays open) or dropped. The editor closes once the save is done.
 */
@Composable
fun EntryEditorPane(
    editor: EntryEditor,
    sky: BandSwitchState,
    session: GallerySession,
    modifier: Modifier = Modifier,
    systems: List<PostSystem> = emptyList(),
) {
    val seed = editor.seed
    // Keyed on the editor, so opening another entry restarts the fields from its seed instead of
    // keeping the last typed text.
    var title by remember(editor) { mutableStateOf(seed?.title.orEmpty()) }
    var notes by remember(editor) { mutableStateOf(seed?.notes.orEmpty()) }
    val running = remember(editor) { mutableStateOf(false) }
    val saving = remember(editor) { mutableStateOf(false) }
    val error = remember(editor) { mutableStateOf("") }
    val visible = remember(editor) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // All three conditions must hold, so a pending save or a shown error keeps the pane open.
    if (!visible.value && !saving.value && error.value.isEmpty()) {
        LaunchedEffect(editor) {
            session.index.refresh()
            sky.editor = null
        }
    }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (seed == null) {
            Text("This image is no longer in the gallery.", color = MaterialTheme.colorScheme.error)
        } else {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
        }
        error.value.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val entry = session.index.entry(editor.id)
            val solver = sky.solver
            val cache = sky.images
            // Save appears only when the seed, the indexed entry, the solver and the image cache
            // are all present; otherwise only Cancel shows.
            if (seed != null && entry != null && solver != null && cache != null) {
                // Disabled while a save runs, so one tap cannot start two saves. A blank title
                // falls back to the entry's stored title.
                Button(enabled = !running.value && !saving.value, onClick = {
                    running.value = true
                    saving.value = true
                    error.value = ""
                    val form = seed.copy(title = title.trim().ifEmpty { entry.title }, notes = notes.trim())
                    scope.launch {
                        exportAndApply(entry, form, systems, sky.resolver, running, error, visible, session.index.store,
                            solver, entry, scope, saving, error, cache)
                        // A refused form starts no save.
                        if (visible.value) saving.value = false
                    }
                }) { Text("Save") }
            }
            // Closes at once, without the index refresh that a finished save triggers.
            OutlinedButton(onClick = { sky.editor = null }) { Text("Cancel") }
        }
    }
}
