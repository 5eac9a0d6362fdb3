package com.taldarix.nightfront.ui

/** The sections of the plan settings, each with its display label. */
enum class PlanSection(val label: String) {
    /**
     * Labels differ from names: Templates displays as Exposures and MoonProfiles as Moon.
     */
    Filters("Filters"), MoonProfiles("Moon"), Templates("Exposures"), Variants("Variants"), Horizon("Horizon"), Overheads("Overheads")
}
