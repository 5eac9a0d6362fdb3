package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.FilterRole

/**
 * Mutable row state backed by four independently observable Compose slots
 * (`name`, `filter`, `note`, `limit`), so a change to one field only
 * recomposes what reads that field.
 */
class FilterState(
    name: String,
    filter: FilterRole,
    note: String?,
    limit: Int? = null,
) {
    /**
     * The constructor arguments only seed each slot. Later changes are written to the slot, so
     * readers of that field recompose.
     */
    var name by mutableStateOf(name)
    var filter by mutableStateOf(filter)
    var note by mutableStateOf(note)
    /**
     * Null when no limit is given, which is also the default.
     */
    var limit by mutableStateOf(limit)
}
