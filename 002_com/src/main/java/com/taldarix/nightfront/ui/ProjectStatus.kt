package com.taldarix.nightfront.ui

/** The project list's statuses, each with its label. */
enum class ProjectStatus(val label: String) {
    /**
     * Declaration order is the order of entries, so the chip count map follows it.
     */
    ACTIVE("Active"),
    PLANNED("Planned"),
    COMPLETED("Completed"),
    UNLINKED("Unlinked"),
    TRANSITS("Transits"),
}
