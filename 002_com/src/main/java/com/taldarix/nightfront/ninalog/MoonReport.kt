package com.taldarix.nightfront.ninalog

/** The report: one or more sections, each with its own fit. */
data class MoonReport(
    val sections: List<MoonSection>,
    val counts: ScoreCalculator.Counts,
    val placed: Int,
    val measured: Int,
    val unsafeUnchecked: Int,
    val boundByFilter: Int,
)
