package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.ui.PlanSection

/**
 * Plain-language one-line descriptions for the settings sections and filter roles. The
 * section lines are an exhaustive `when` with no `else`, so a section added to the enum is
 * a compile error here until it is described.
 */
object FilterDescriptions {
    /** One line per settings section. */
    fun describeSection(section: PlanSection): String =
        when (section) {
            // Filters is also the section AppState opens on.
            PlanSection.Filters -> "Your filters; their order is the wheel's slot order"
            PlanSection.MoonProfiles -> "How far from the moon each filter must stay"
            PlanSection.Templates -> "Filter sets with sub lengths, to load onto targets"
            PlanSection.Variants -> "Alternative sub lengths, such as for windy nights"
            PlanSection.Horizon -> "The lowest altitude you image at"
            // Each line is user-facing text. Keep it to one short phrase so it fits as a single
            // line.
            PlanSection.Overheads -> "Slew, flip and focus time the planner reserves"
        }

    /** Every role gets the same line. */
    fun describeUsage(role: FilterRole): String =
        "Read by Discovery and Seasonal; the nightly planner does not use it"
}
