package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A planned mosaic: its editable name and its filter exposures, both held as Compose state. */
class PlannedMosaic(name: String) {
    /**
     * Compose state: reads during composition recompose when the name or the exposure list
     * changes.
     */
    var name by mutableStateOf(name)
    val items = mutableStateListOf<FilterExposure>()
}
