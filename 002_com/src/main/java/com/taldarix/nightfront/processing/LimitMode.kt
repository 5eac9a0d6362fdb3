package com.taldarix.nightfront.processing

/**
 * How an assessment rejects frames: either the operator sets limits
 * during histogram review (manual mode) or the run applies the project's
 * stored limits (automatic mode).
 */
enum class LimitMode(val id: String, val label: String) {
    /** Review the histograms and set limits mid-run. */
    MANUAL("manual", "Manual — review the histograms mid-run"),

    /** Apply this project's stored limits. */
    AUTO("auto", "Automatic — apply this project's stored limits"),
    ;

    companion object {
        /**
         * A null or unknown id falls back to MANUAL, so an unrecognized stored value still loads.
         */
        fun fromId(id: String?): LimitMode =
            entries.firstOrNull { it.id == id } ?: MANUAL
    }
}
