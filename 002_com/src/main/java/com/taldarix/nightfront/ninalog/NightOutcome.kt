package com.taldarix.nightfront.ninalog

/** The outcome of a night. */
enum class NightOutcome {
    /**
     * Adding a constant breaks exhaustive `when` expressions over this enum until they handle it.
     */
    IMAGED,
    NO_LIGHT,
    NO_LOG,
}
