/*
 * Maps each plan section to a fixed help sentence, and gives every filter role the same shared
 * sentence whatever the role.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.FilterRole

/** Help texts for the plan's sections and for filter roles. */
object HelpTexts {

    /**
     * The when has no else branch, so it must stay exhaustive: adding a PlanSection entry will not
     * compile until it gets its own text here.
     */
    fun describeTab(tab: PlanSection): String = when (tab) {
        PlanSection.Filters -> "Your filters; their order is the wheel's slot order"
        PlanSection.MoonProfiles -> "How far from the moon each filter must stay"
        PlanSection.Horizon -> "The lowest altitude you image at"
        PlanSection.Overheads -> "Slew, flip and focus time the planner reserves"
        PlanSection.Templates -> "Filter sets with sub lengths, to load onto targets"
        PlanSection.Variants -> "Alternative sub lengths, such as for windy nights"
    }

    /** The same text for every role. */
    fun describeRole(role: FilterRole): String =
        "Read by Discovery and Seasonal; the nightly planner does not use it"
}
