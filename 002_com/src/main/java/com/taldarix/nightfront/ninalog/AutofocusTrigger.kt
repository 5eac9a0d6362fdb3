package com.taldarix.nightfront.ninalog

/** The cause of an autofocus run, with its label and whether it is left out of the interval. */
enum class AutofocusTrigger(val label: String, val excludedFromInterval: Boolean) {
    /**
     * Filter-change, after-centring and startup runs are left out of the interval. Runs from an
     * instruction with an unknown cause still count.
     */
    FILTER_CHANGE("filter change", excludedFromInterval = true),
    PERIODIC("periodic (time)", excludedFromInterval = false),
    TEMPERATURE("temperature change", excludedFromInterval = false),
    HFR("HFR increase", excludedFromInterval = false),
    AFTER_EXPOSURES("after exposures", excludedFromInterval = false),
    OTHER_TRIGGER("another trigger", excludedFromInterval = false),
    AFTER_CENTRING("after a centring", excludedFromInterval = true),
    STARTUP("startup", excludedFromInterval = true),
    INSTRUCTION("an instruction (cause unknown)", excludedFromInterval = false),
}
