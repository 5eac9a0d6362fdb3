package com.taldarix.nightfront.ui

/** A top-level section of the app, with its display label. */
enum class NavSection(val label: String) {
    /**
     * Declaration order fixes the ordinals and the order of entries.
     */
    Projects("Projects"),
    Library("Library"),
    Settings("Settings"),
}
