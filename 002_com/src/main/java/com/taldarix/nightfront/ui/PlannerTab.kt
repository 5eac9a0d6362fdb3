package com.taldarix.nightfront.ui

/** The two planner tabs. */
enum class PlannerTab(val label: String) {
    /**
     * The label is the tab's display text, spelled the same as the constant.
     */
    Targets("Targets"),

    Recommender("Recommender"),
}
