package com.taldarix.nightfront.ninalog

/**
 * NightFront problems to show the user.
 */
data class NightFrontProblems(
    /** One-line headline. */
    val headline: String,
    /** Number of problem lines. */
    private val count: Int,
    /** The problem lines. */
    val lines: List<String>,
    /**
     * Number of problems reported; defaults to [count].
     */
    private val reportTotal: Int = count,
) {
    /** True when [reportTotal] is positive. */
    val hasReportTotal: Boolean get() = reportTotal > 0
}
