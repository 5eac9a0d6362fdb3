/*
 * Builds the status strings shown for a file's save location and its unsaved state.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.TriState

internal object FileStatusText {
    fun describeSaveState(savePath: String?, state: TriState, unsavedCannotSave: Boolean): String {
        val where = savePath ?: "Not saved to a file yet"
        // Only TriState.Yes adds a suffix, so a null path with Yes gives "Not saved to a file yet
        // • unsaved changes".
        return where + when (state) {
            TriState.Yes -> if (unsavedCannotSave) " • unsaved changes, which cannot be saved" else " • unsaved changes"
            else -> ""
        }
    }

    /**
     * The path is inserted exactly as given.
     */
    fun readOnlyMessage(savePath: String): String =
        "Not saved — $savePath was written by a newer NightFront, so this tab is now read-only"
}
