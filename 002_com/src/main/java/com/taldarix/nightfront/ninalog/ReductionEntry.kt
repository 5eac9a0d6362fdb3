package com.taldarix.nightfront.ninalog

/**
 * One entry in the reductions overview: either a rule's full view, or a short
 * pointer to where that rule is shown.
 */
sealed interface ReductionEntry {
    /** The rule's full findings view. */
    data class Full(val view: ReductionRecommendation) : ReductionEntry

    /** A short [text] for [rule] that points on to [goesTo]. */
    data class Pointer(
        val rule: ReductionRule,
        val text: String,
        val goesTo: String,
    ) : ReductionEntry
}
