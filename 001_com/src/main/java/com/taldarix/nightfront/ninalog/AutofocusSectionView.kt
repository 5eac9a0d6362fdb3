/*
 * Holds the Autofocus section's summary lines, per-night chart and switch entries, and derives
 * from the entries a switches table and a conditions summary, each recomputed on every read.
 */
package com.taldarix.nightfront.ninalog

data class AutofocusSectionView(
    val summary: List<String>,
    val nights: ChartData,
    val switches: List<SwitchEntry>,
) {
    /** The switches table: every row except [SwitchKind.CONDITIONS]. */
    val buildNights: ChartData
        get() {
            val headers = listOf("Switch", "In your config", "The logs show", "Recommended")
            // One row per non-conditions switch, in list order, with four cells matching the
            // headers; an empty list yields a header-only table.
            val allRows = switches
                .filter { it.kind() != SwitchKind.CONDITIONS }
                .map { switch ->
                    AnalysisRow(
                        listOf(switch.switchName(), switch.configValue(), switch.logValue(), switch.recommendedValue()),
                        highlights = switch.rowHighlight(),
                        note = switch.rowNote(),
                        tag = switch.rowTag(),
                    )
                }
            return ChartData(headers = headers, rows = allRows)
        }

    /** The summary of the first [SwitchKind.CONDITIONS] entry, if any. */
    val conditionsSummary: String?
        get() = switches.firstOrNull { it.kind() == SwitchKind.CONDITIONS }?.conditionsSummary()
}
