package com.taldarix.nightfront.ui.screens

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ninalog.AutofocusPresenter
import com.taldarix.nightfront.ninalog.FilterOffsetsReporter
import com.taldarix.nightfront.ninalog.InventoryRow
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.NightTitles
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.components.InventoryTableView
import com.taldarix.nightfront.ui.components.SectionHeading
import com.taldarix.nightfront.ui.components.analysisReport
import com.taldarix.nightfront.ui.components.analysisSettings
import com.taldarix.nightfront.ui.components.renderCollapseToggle
import com.taldarix.nightfront.ui.components.renderReductionCard

import java.time.format.DateTimeFormatter

private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy")

/** The Autofocus page: autofocus switches, filter offsets and the supporting evidence. */
@Composable
private fun AutofocusPage(tab: Tab) {
    val state = tab.state
    val c = state.controller
    val result = c.output?.let { o -> analysisReport(state, o) }
    val settings = analysisSettings(state)
    val filePath = state.analysisFile
    // With no analysis file chosen, a null file name is passed on.
    val fileName = filePath?.let { FilterOffsetsReporter.fileNameOf(it.toPath()).fileName.toString() }
    // The view is rebuilt only when the report, settings or file name changes; other
    // recompositions reuse the cached view.
    val view = remember(result, settings, fileName) { AutofocusPresenter.present(result, settings, fileName) }
    val open: (InventoryRow) -> Unit = { row -> state.open(row) }
    // A page-level message stands in for the whole page.
    val seed = view.message
    // Returning here also skips the controller notice, so nothing else on the page appears beside
    // the message.
    if (seed != null) {
        Text(seed, style = MaterialTheme.typography.bodyMedium)
        return
    }
    c.notice?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
    SectionHeading(
        "Autofocus switches",
        action = "Edit on System \u203a Overheads \u203a",
        onAction = { tab.openOverheads() },
    )
    val accepted = view.summary
    if (accepted != null) Text(accepted, style = MaterialTheme.typography.bodyMedium)
    val sections = view.switches
    // The switch table and its caption appear only when there is at least one row.
    if (sections != null && sections.rows.isNotEmpty()) {
        InventoryTableView(sections.table, listOf(1.6f, 1.4f, 2.0f, 1.6f), open, 1.0f)
        sections.caption?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    }
    SectionHeading("Filter offsets")
    for (e in view.offsets) renderReductionCard(c, e)
    view.overheads?.notes?.let { history ->
        for (line in history) Text(line, style = MaterialTheme.typography.bodySmall)
    }
    view.footnote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    HorizontalDivider()
    // The evidence section starts collapsed.
    renderCollapseToggle(
        c,
        "Supporting evidence · runs by cause · the periodic interval per night · startup runs",
        false,
    ) {
        AutofocusEvidence(view, open)
    }
}

/** The Guiding page — PHD2's guide RMS per night, then the guide log report. */
@Composable
private fun GuidingPage(state: AnalysisState) {
    val c = state.controller
    val snap = c.output
    val g = snap?.guidance
    val retention = snap?.retention
    // Checks run in order and the first match supplies the message. snap is tested before g, so
    // g.error is read only once guidance exists. A null message means there is data to show.
    when (val seed = when {
        snap == null -> "Press Analyze at the top of the page first."
        g == null -> "Choose PHD2's guide log folder above, then press Analyze."
        // A trailing period is added to the error text.
        g.error != null -> g.error + "."
        retention != null && retention.nights.isNotEmpty() -> null
        else -> "No guiding frames in PHD2's logs for these nights."
    }) {
        null -> {
            Text(
                "PHD2's guide RMS in 5-minute windows; settling, dropped and " +
                    "predicted frames are left out.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            // One collapsible section per night; only the first starts expanded.
            retention!!.nights.forEachIndexed { i, n ->
                renderCollapseToggle(c, NightTitles.format(n.date), i == 0) {
                    GuideNightChart(n, snap)
                }
            }
            GuideReportSection(c, g!!)
        }
        else -> Text(seed, style = MaterialTheme.typography.bodyMedium)
    }
}
