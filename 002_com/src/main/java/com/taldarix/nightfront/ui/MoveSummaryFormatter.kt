package com.taldarix.nightfront.ui

/** The recommender's line after a Move: which targets went to Active and what open time and gaps they left. */
internal object MoveSummaryFormatter {
    fun format(summary: AnalysisController2.MoveSummary): String =
        "Moved ${summary.movedNames.joinToString(", ")} to Active: open time " +
            "${change(summary.openBeforeSec, summary.openAfterSec)}, gaps ${change(summary.gapBeforeSec, summary.gapAfterSec)}."

    /** "before → after"; only the after figure when no plan was shown before the move. */
    private fun change(before: Double?, after: Double): String =
        (before?.let { NightSummaryText2.formatDuration(it) + " \u2192 " } ?: "") + NightSummaryText2.formatDuration(after)
}
