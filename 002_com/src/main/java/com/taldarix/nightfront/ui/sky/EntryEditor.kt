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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.EditDetailsInput
import com.taldarix.nightfront.skymap.EntryFormMapper
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.ui.ScreenState

/** The gallery entry [id] open in the editor for [action], with the form it starts from ([seed]). */
class EntryEditor(val id: String, val action: String, val seed: EditDetailsInput?) {
    companion object {
        /** The entry's details form; an entry without a system takes that of the open config its rig names. */
        fun seedFor(entry: GalleryEntry, tabs: List<ScreenState>): EditDetailsInput {
            val form = EntryFormMapper.toForm(entry)
            if (form.systemId != null) return form
            return form.copy(systemId = tabs.firstOrNull { it.model.name == entry.rig }?.model?.systemId())
        }
    }
}

/** The entry editor over the gallery: the entry's title and notes, saved into the gallery or dropped. */
@Composable
fun EntryEditorPane(editor: EntryEditor, sky: BandSwitchState, session: GallerySession, modifier: Modifier = Modifier) {
    val seed = editor.seed
    var title by remember(editor) { mutableStateOf(seed?.title.orEmpty()) }
    var notes by remember(editor) { mutableStateOf(seed?.notes.orEmpty()) }
    var error by remember(editor) { mutableStateOf<String?>(null) }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (seed == null) {
            Text("This image is no longer in the gallery.", color = MaterialTheme.colorScheme.error)
        } else {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (seed != null) {
                Button(onClick = {
                    val outcome = session.index.store.updateEntry(editor.id) { entry ->
                        entry.copy(
                            title = title.trim().ifEmpty { entry.title },
                            notes = notes.trim().ifEmpty { null }
                        )
                    }
                    session.index.refresh()
                    when (outcome) {
                        is Outcome.Failure -> error = outcome.reason
                        else -> sky.editor = null
                    }
                }) { Text("Save") }
            }
            OutlinedButton(onClick = { sky.editor = null }) { Text("Cancel") }
        }
    }
}
