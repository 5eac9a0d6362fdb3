package com.taldarix.nightfront.mosaic

/**
 * The top-level navigation sections, each with a label and a short badge.
 */
enum class NavSection(val label: String, val badge: String) {
    /**
     * Each badge is the first two letters of its label.
     */
    Site("Site", "Si"),
    ImagingSystem("System", "Sy"),
    Targets("Targets", "Ta"),
    Schedule("Schedule", "Sc"),
    Analysis("Analysis", "An"),
    Processing("Processing", "Pr");
}
