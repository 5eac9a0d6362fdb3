package com.taldarix.nightfront.ninalog

/**
 * What started an Autofocus run. [excludedFromInterval] marks causes left out of the
 * interval estimate.
 */
enum class AutofocusCause(val label: String, val excludedFromInterval: Boolean) {
    /**
     * Filter-change, after-centring and startup runs are excluded; the rest count, including
     * INSTRUCTION, whose cause is unknown.
     */
    FILTER_CHANGE("filter change", excludedFromInterval = true),
    PERIODIC("periodic (time)", false),
    TEMPERATURE("temperature change", false),
    HFR("HFR increase", false),
    AFTER_EXPOSURES("after exposures", false),
    OTHER_TRIGGER("another trigger", false),
    AFTER_CENTRING("after a centring", excludedFromInterval = true),
    STARTUP("startup", excludedFromInterval = true),
    INSTRUCTION("an instruction (cause unknown)", false),
}
