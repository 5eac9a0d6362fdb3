package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of a label: its text ([label]) and its values ([items]).
 */
class LabelState(name: String) {
    /** The label's own text. */
    var label: String by mutableStateOf(name)

    /** The label's values. */
    val items = mutableStateListOf<LabelEntry>()
}
