package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Text field backed by a source value. The running [text] starts as the
 * source's name; keystrokes replace it and clear [normalized]. On commit,
 * changed text is passed through the transform, the result is exposed as
 * [normalized], and the running text reverts to the source's name.
 */
class NormalizedTextField(
    private val source: FilterState,
    private val transform: (FilterState, String) -> String,
) {
    var text by mutableStateOf(source.name)
        private set
    var normalized by mutableStateOf<String?>(null)
        private set

    private var focusPending = false

    fun onTextChanged(s: String) {
        text = s
        normalized = null
    }

    /** Arms on focus gain; a later focus loss normalizes. */
    fun onFocusChanged(focused: Boolean) {
        // A focus loss with nothing armed is ignored. Once armed, the field stays armed, so every
        // later focus loss normalizes again.
        if (focused) focusPending = true else if (focusPending) normalize()
    }

    /** Save-style commit: normalize and revert the running text without
     *  arming anything. */
    fun commitEdit() {
        normalize()
    }

    private fun normalize() {
        // Text that trims to the source name counts as unchanged. The transform is skipped and
        // normalized keeps its value, which is null after any keystroke.
        if (text.trim() == source.name) {
            text = source.name
            return
        }
        // normalized keeps this result until the next keystroke clears it.
        normalized = transform(source, text)
        text = source.name
    }
}
