/*
 * Builds the Autofocus page from an optional overhead analysis and an optional filter-offsets
 * report. It first works out the shared parts: a hint about where offsets come from, the
 * reductions that carry filter offsets, and the offsets notes. It then builds one
 * AutofocusPageView that both return paths hand back unchanged. When both inputs are null the page
 * is replaced by a single message. Otherwise the summary depends on whether the analysis has an
 * autofocus section and whether that section read any switches.
 */
package com.taldarix.nightfront.ninalog

/** What the Autofocus page shows; [message], when set, stands in for the whole page. */
data class AutofocusView(
    val message: String?,
    val summary: String?,
    val switches: Switches?,
    val offsets: List<ReductionRecommendation>,
    val overheads: Notes?,
    val footnote: String?,
    /** The supporting evidence: runs by cause and the interval per night. */
    val page: AutofocusPageView,
) {
    data class Switches(val rows: List<SwitchLineView>, val table: TableView, val caption: String?)
    data class Notes(val notes: List<String>)
}

/** Builds the Autofocus page from one analysis' overheads and the plugin's filter-offsets file. */
object AutofocusPresenter {

    fun present(report: OverheadDialogModel?, offsets: FilterOffsetsReport?, fileName: String?): AutofocusView {
        // With no file name the hint asks the user to save the config, because the offsets file is
        // named after it.
        val hint = fileName?.let { "The NightFront plugin's measured filter offsets appear here once it has written $it." }
            ?: "Save this config to see the NightFront plugin's measured filter offsets here."
        // A null report gives an empty list, and only reductions with non-null filterOffsets are
        // kept for the offsets panel and the view.
        val offsetReductions = report?.reductions.orEmpty().filter { it.filterOffsets != null }
        val notes = offsets?.let { AutofocusView.Notes(FilterOffsetsReporter.describeFilters(it)) }
        // The page is built before the early return so that the message view carries the same
        // evidence as the full view.
        val page = AutofocusPageView(
            emptyText = null,
            switchesEmptyText = null,
            autofocus = report?.autofocus,
            startupAutofocus = report?.startupAutofocus,
            offsetReductions = offsetReductions,
            offsetsPanel = notes?.let { FilterOffsetsPanelView("Filter offsets", it.notes) },
            offsetsEmptyText = if (offsets == null) hint else null,
        )
        // Only the case with neither input returns early; offsets alone still produce the full
        // view, with null switches and summary.
        if (report == null && offsets == null) {
            return AutofocusView(
                message = "Nothing to show yet. Press Analyze at the top of the page to see how often this rig " +
                    "refocuses, how that sits with this config's autofocus switches, and whether NINA's filter " +
                    "offsets would cut it. $hint",
                summary = null, switches = null, offsets = emptyList(), overheads = null, footnote = null, page = page,
            )
        }
        // section is null both when there is no report and when the report has no autofocus
        // section.
        val section = report?.autofocus
        return AutofocusView(
            message = null,
            summary = when {
                // Here only the offsets file was read, so the switch checks still need an
                // analysis.
                section == null -> "Press Analyze at the top of the page: the switch checks come from NINA's logs."
                // An empty switch list means the config could not be read; in that case the
                // switches table is still built but has nothing to compare.
                section.switches.isEmpty() -> "This config's autofocus switches could not be read, so there is nothing to set beside the logs."
                else -> null
            },
            switches = section?.let { AutofocusView.Switches(it.switches, it.buildNightsTable(), it.findConditionsNote()) },
            offsets = offsetReductions,
            overheads = notes,
            footnote = page.offsetsEmptyText,
            page = page,
        )
    }
}
