/*
 * Lists four schedule steps, a setup and a plan under each cadence, so the labels repeat across
 * groups.
 */
package com.taldarix.nightfront.ui

/** One named step, grouped by cadence. */
enum class ScheduleStep(val group: Cadence, val label: String) {
    SeasonalSetup(Cadence.Seasonal, "Setup"),

    SeasonalPlan(Cadence.Seasonal, "Plan"),

    NightlySetup(Cadence.Nightly, "Setup"),

    NightlyPlan(Cadence.Nightly, "Plan"),
    ;

    /**
     * True only for NightlyPlan, not for SeasonalPlan.
     */
    val showsNightlyPlans: Boolean get() = this == NightlyPlan
}
