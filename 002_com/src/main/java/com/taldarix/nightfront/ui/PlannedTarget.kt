package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A planned target: its editable name and its filter rows, both held as Compose state. */
class PlannedTarget(name: String) {
    /**
     * Compose state: reads during composition recompose when the name or the row list changes.
     */
    var name by mutableStateOf(name)
    val items = mutableStateListOf<FilterRow>()
}
