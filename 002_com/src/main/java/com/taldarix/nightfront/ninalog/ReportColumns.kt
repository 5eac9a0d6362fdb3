/*
 * Holds the report tables' column definitions as shared TableColumn values, each pairing a header
 * with the tooltip shown for its cells. The values carry no order or data of their own. A table
 * builder picks which columns to use and in what order, and must supply each row's cells in that
 * same order. The switches table in AutofocusSectionView does this with label, in-config,
 * logs-show and recommended cells. Changing a header or tooltip here changes it in every table
 * that uses the column.
 */
package com.taldarix.nightfront.ninalog

/** The schedule and autofocus report tables — every header and cell tooltip, in one file. */
object ReportColumns {

    // -- Section and reconciliation tables --

    val targetColumn = TableColumn("Target", "The target the frames were taken for")
    val filterColumn = TableColumn("Filter", "The filter the frames were taken through")
    val plannedColumn = TableColumn("Planned", "Frames the kept plan scheduled for this night")
    /**
     * Collected and Actual both count completed LIGHT frames; only the Collected tooltip warns
     * that the frames are not yet reviewed or accepted.
     */
    val collectedColumn =
        TableColumn("Collected", "LIGHT frames NINA completed; not yet reviewed or accepted")
    val abortedColumn = TableColumn("Aborted", "LIGHT frames started and stopped early; never counted")
    val actualColumn = TableColumn("Actual", "LIGHT frames NINA completed")
    /**
     * Cells under this header should follow its sign rule: 10 planned and 7 actual is shown as −3.
     */
    val deltaColumn = TableColumn("Δ", "Actual minus Planned, in frames; negative is fewer than planned")
    val noteColumn = TableColumn(
        "Note",
        "What the logs say: not in the plan, more than planned, unsafe hold, interrupted",
    )

    // -- Settings tables --

    val settingColumn = TableColumn("Setting", "The overhead the planner reserves time for")
    val currentMinutesColumn = TableColumn("Current (min)", "What the open config reserves now, in minutes")
    /**
     * The dash named in the tooltip is the cell text when there are fewer samples than the
     * minimum, so a table using this column shows no number in that case.
     */
    val recommendedMinutesColumn = TableColumn(
        "Recommended (min)",
        "What the logs support, in minutes; — below the sample minimum",
    )
    val recommendationBasisColumn = TableColumn(
        "Recommendation is based on",
        "The statistic the recommendation uses, and its value",
    )
    val samplesColumn = TableColumn("Samples", "How many measured events the statistics come from")
    val medianSecondsColumn = TableColumn("Typical (median) (s)", "Half the events took less, half more, in seconds")
    val percentile75SecondsColumn = TableColumn("75th percentile (s)", "Three in four events took less, in seconds")
    val longestSecondsColumn = TableColumn("Longest (s)", "The slowest event measured, in seconds")
    val failuresColumn = TableColumn(
        "Failures",
        "Events that failed, were interrupted or could not be timed",
    )
    val slewBucketColumn = TableColumn("Slew bucket", "Centrings grouped by slew distance and rotation")
    val chargedNowMinutesColumn =
        TableColumn("Charged now (min)", "What the planner reserves for one such centring now, in minutes")
    val centringsColumn = TableColumn("Centrings", "How many centrings fell in this bucket")
    val configMinutesColumn = TableColumn("In your config (min)", "What the open config reserves now, in minutes")
    val suggestedMinutesColumn = TableColumn("The logs suggest (min)", "What the measured events support, in minutes")
    val basedOnColumn = TableColumn("Based on", "How many measured events the suggestion uses")

    // -- The autofocus section's tables --

    val eraColumn = TableColumn("Era", "The logs counted: since the era began, or all of them")
    /**
     * These four columns make up the switches table that AutofocusSectionView.buildNightsTable
     * builds, in this order.
     */
    val switchColumn = TableColumn("Switch", "An autofocus trigger the planner reserves time for")
    val configSwitchColumn = TableColumn("In your config", "How the open config sets this switch")
    val logsShowColumn = TableColumn("The logs show", "What NINA's autofocus runs actually did")
    val recommendedColumn = TableColumn("Recommended", "The setting the logs support")
    val nightColumn = TableColumn("Night", "The observing night, by the evening it starts")
    val imagingSpanHoursColumn = TableColumn("Imaging span (h)", "First LIGHT frame to last, in hours")
    val totalLightHoursColumn = TableColumn("Σ LIGHT (h)", "Total LIGHT exposure, in hours")
    /**
     * Runs whose AutofocusTrigger has excludedFromInterval set are not counted here: filter
     * change, after a centring, and startup.
     */
    val runsCountedColumn = TableColumn(
        "Runs counted toward the interval",
        "Completed mid-night runs the scheduler cannot predict"
    )
    /**
     * For example, a 6 h imaging span with 3 counted runs gives an interval of 2 h, and 4 counted
     * runs would give 1.5 h.
     */
    val intervalHoursColumn =
        TableColumn("Interval (h)", "Imaging span per counted run, in hours; longer is fewer runs")
    val failedMidNightRunsColumn = TableColumn("Failed mid-night runs", "Mid-night autofocus runs that failed")

    // -- The non-imaging-time table --

    val itemColumn = TableColumn("Item", "Where the night's non-imaging time went")
    /**
     * This column is a per-night median while the Total column sums over every night, so one
     * cannot be derived from the other.
     */
    val typicalNightMinutesColumn = TableColumn("Typical (median) min / night", "Minutes on a typical night")
    val totalMinutesColumn = TableColumn("Total (min)", "Minutes over every night read")
    val countColumn = TableColumn("Count", "How many times it happened")
    val chargedByColumn =
        TableColumn("Charged by", "The setting that reserves this time; none means nothing does")
}
