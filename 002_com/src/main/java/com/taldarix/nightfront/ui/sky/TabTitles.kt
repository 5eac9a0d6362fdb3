package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.ui.ScreenState

/** The title a tab's frames go by on the sky map. */
object TabTitles {
    /** The tab's trimmed name, else its file's name without extension, else "Untitled". */
    fun titleOf(tab: ScreenState): String =
        tab.model.name.trim().ifBlank { tab.model.file?.nameWithoutExtension } ?: "Untitled"
}
