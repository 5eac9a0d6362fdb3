package com.taldarix.nightfront.ninalog

/** Why imaging stopped, bucketed for the summary. */
enum class StopCondition(val label: String) {
    UNSAFE("unsafe weather"),
    END_OF_NIGHT("end of night"),
    /**
     * The bucket for any stop that is neither unsafe weather nor end of night.
     */
    OTHER("another condition"),
}
