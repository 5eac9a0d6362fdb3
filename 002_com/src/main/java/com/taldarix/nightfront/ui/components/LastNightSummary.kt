/*
 * Composes the night-log page body. The scope chips flip the snapshot between the newest night and
 * all nights. Each listed night is then rendered by NightReport, with dividers between them,
 * followed by a note about unlisted older nights, any problems and the report button. NightReport
 * stacks one night's parts in a fixed order and skips each optional part that is null.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.LastNightView
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.NightReportView
import com.taldarix.nightfront.ui.AnalysisSnapshot
import com.taldarix.nightfront.ui.LogMessages

/**
 * The Last night page under its divider: the Last night / All nights switch, each listed night's
 * report, how many older nights are not listed, the problems found, and See Report › once an
 * analysis [folder] exists.
 */
@Composable
fun LastNightSummary(
    snapshot: AnalysisSnapshot,
    view: LastNightView,
    folder: LogSnapshot?,
    onSeeReport: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // For any includeAll value exactly one chip is selected, and clicking a chip sets
        // includeAll to that chip's value.
        FilterChip(!snapshot.includeAll, { snapshot.includeAll(false) }, NinaLogAnalysisViewsSingletons.lambda6)
        FilterChip(snapshot.includeAll, { snapshot.includeAll(true) }, NinaLogAnalysisViewsSingletons.lambda7)
    }
    // The newest night comes first when it exists, followed by the others in the order the view
    // gives them.
    val nights = listOfNotNull(view.newest) + view.others
    // The placeholder shows only when there is neither a newest night nor any others; the sections
    // below still render on their own.
    if (nights.isEmpty()) {
        Text(
            "No night to show yet.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Dividers go only between reports and never before the first one.
    nights.forEachIndexed { i, night ->
        if (i > 0) HorizontalDivider()
        NightReport(night)
    }
    // The note appears only when the count is positive, so zero shows nothing.
    if (view.olderNotListed > 0) {
        Text(
            LogMessages.logCountNote(view.olderNotListed),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The whole section is skipped while problems is null; otherwise the headline is shown in the
    // error colour, followed by each line.
    view.problems?.let { problems ->
        Text(problems.headline, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        for (line in problems.lines) Text(line, style = MaterialTheme.typography.bodySmall)
    }
    // The button needs only a non-null folder; what it opens is up to onSeeReport.
    if (folder != null) TextButton(onClick = onSeeReport, content = NinaLogAnalysisViewsSingletons.lambda8)
}

/** One night's report: its title and figures, the plan note, its table and the darkness, source and flats lines. */
@Composable
private fun NightReport(night: NightReportView) {
    // The muted colour is shared by the figure sub-lines and the darkness, source and flats lines.
    val muted = MaterialTheme.colorScheme.secondary
    Text(night.title, style = MaterialTheme.typography.titleSmall)
    // The in-progress note shows only while it is set, and it is drawn in the tertiary colour.
    night.inProgress?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
    for (figure in night.figures) {
        Text("${figure.label}: ${figure.value}", style = MaterialTheme.typography.bodyMedium)
        Text(figure.sub, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    night.planNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // Every column gets the same weight of 1f, and the callback does nothing, so the table here is
    // only for display.
    night.table?.let { table -> OverheadSettingsTable(table, table.columns.map { 1f }, {}) }
    for (line in night.darkness) Text(line, color = muted, style = MaterialTheme.typography.bodySmall)
    // The source line is the only line after the title that is always shown.
    Text(night.source, color = muted, style = MaterialTheme.typography.bodySmall)
    night.flats?.let { Text(it, color = muted, style = MaterialTheme.typography.bodySmall) }
}
