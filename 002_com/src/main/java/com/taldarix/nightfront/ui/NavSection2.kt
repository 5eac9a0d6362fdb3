package com.taldarix.nightfront.ui

/** The top-level navigation sections, in display order, each with a label and a short badge. */
enum class NavSection2(val label: String, val badge: String) {
    /**
     * Declaration order is the display order, so reordering entries reorders the navigation.
     */
    Site("Site", "Si"),
    ImagingSystem("System", "Sy"),
    Targets("Targets", "Ta"),
    Schedule("Schedule", "Sc"),
    Analysis("Analysis", "An"),
    Processing("Processing", "Pr"),
}
