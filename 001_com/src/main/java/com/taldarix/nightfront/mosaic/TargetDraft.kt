package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterRole

/**
 * Mutable state holder for a name, kind, notes and rank being edited.
 */
internal class TargetDraft(name: String, kind: FilterRole, notes: String?, rank: Int? = null) {
    /**
     * Each field is Compose state, so edits recompose whatever reads it.
     */
    var name: String by mutableStateOf(name)
    var kind: FilterRole by mutableStateOf(kind)
    var notes: String? by mutableStateOf(notes)
    var rank: Int? by mutableStateOf(rank)
}
