package com.taldarix.nightfront.theme

/** The app's theme mode; [id] is its string identifier, read back by [fromId]. */
enum class ThemeMode(val id: String) {
    /**
     * Ids must stay unique, because fromId returns the first entry whose id matches exactly, with
     * case counting.
     */
    DARK("dark"),
    LIGHT("light"),
    ;

    companion object {
        /** Unknown or missing id falls back to DARK. */
        fun fromId(id: String?): ThemeMode = entries.firstOrNull { it.id == id } ?: DARK
    }
}
