package com.taldarix.nightfront.ninalog

/** Where a parsed plan came from; [label] is the wording shown for it. */
enum class PlanSource(
    val label: String,
) {
    /**
     * [label] is shown to users; the constant names are not.
     */
    EXPORTED_PLAN("exported plan"),
    PLUGIN_PLAN("NightFront plugin plan"),
}
