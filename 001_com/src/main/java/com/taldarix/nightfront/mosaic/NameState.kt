package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of a named entry: its name ([text]) and its configured
 * items ([items]).
 */
class NameState(name: String) {
    /** The entry's name. */
    var text: String by mutableStateOf(name)

    /** The entry's configured items. */
    val items = mutableStateListOf<Item>()
}
