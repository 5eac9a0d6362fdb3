package com.taldarix.nightfront.ninalog

/** NightFront problems found in the NINA logs, for Analysis. */
data class NightFrontProblems(
    /** Lead sentence describing the problems. */
    val headline: String,
    /** Problems rendered. */
    private val count: Int,
    /** The rendered lines. */
    val lines: List<String>,
    /** Every problem found, rendered or not; defaults to [count]. */
    private val reportTotal: Int = count,
) {
    /** True when any problem was found, rendered or not. */
    val hasProblems: Boolean get() = reportTotal > 0
}
