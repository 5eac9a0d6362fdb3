package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.CometScreenModel
import com.taldarix.nightfront.ui.ProjectRow
import com.taldarix.nightfront.ui.SortKey
import com.taldarix.nightfront.ui.SummaryText2
import com.taldarix.nightfront.ui.TargetKind
import com.taldarix.nightfront.ui.TargetLookupModel
import com.taldarix.nightfront.ui.components.CometAddDialog
import com.taldarix.nightfront.ui.components.HoverTip
import kotlinx.coroutines.launch

/**
 * The comets and asteroids of the discovery window: JPL's downloaded lists screened for this
 * config's site, no fainter than the peak limit and up on at least the given number of nights,
 * one sortable row per object. "Add" looks the selected object up at JPL in [CometAddDialog] and
 * adds it as a target; "Find by name…" opens the dialog for one typed there.
 */
@Composable
fun SmallBodyPane(analysis: AnalysisState, modifier: Modifier = Modifier) {
    val model = remember { CometScreenModel() }
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf<String?>(null) }
    // The designation the comet dialog looks up at JPL; blank for one typed there, null while it is closed.
    var adding by remember { mutableStateOf<String?>(null) }
    // Screens again when the config or the limit changes; the screener drops a superseded run.
    LaunchedEffect(analysis.revision, model.magnitudeText) { model.refreshResults(analysis) }
    val table = model.screenStateFor(analysis.targets)
    val rows = model.sightingRows(analysis.targets, emptyMap())

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            HoverTip(SummaryText2.peakMagnitudeHelp()) {
                OutlinedTextField(model.magnitudeText, model::updateMagnitudeText, Modifier.width(140.dp), label = { Text("Peak ≤") }, singleLine = true)
            }
            OutlinedTextField(model.pageCount.toString(), { text -> text.toIntOrNull()?.let(model::updatePageCount) }, Modifier.width(120.dp), label = { Text("Nights ≥") }, singleLine = true)
            TargetKind.entries.forEach { kind ->
                FilterChip(model.filter == kind, { model.updateFilter(kind) }, label = { Text(SummaryText2.sourceKindLabel(kind)) })
            }
            Spacer(Modifier.weight(1f))
            TextButton({ adding = rows.firstOrNull { it.name == selected }?.designation }, enabled = selected != null, content = SmallBodyPaneComposables.addButtonLambda)
            TextButton({ adding = "" }, content = SmallBodyPaneComposables.findByNameLambda)
            Button(
                onClick = { scope.launch { RetrySuspendTask(model, analysis).runSuspend() } },
                enabled = !model.resolving,
                content = if (model.isCacheEmpty) SmallBodyPaneComposables.downloadListLambda else SmallBodyPaneComposables.refreshListLambda,
            )
        }
        val notes = listOfNotNull(
            model.cacheEntry?.let(SummaryText2::sourceDescription),
            SummaryText2.fetchLimitNote(model.magnitudeLimit, model.filter),
            table?.source?.let { SummaryText2.listedCount(rows.size, it.candidates.size) },
            table?.source?.let { SummaryText2.skippedNote(it.unusableOrbit) },
        )
        notes.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        listOfNotNull(model.queryText, table?.label).forEach {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SortKey.entries.forEach { key ->
                HoverTip(SummaryText2.sortKeyHelp(key)) {
                    TextButton({ model.toggleSortOrder(key) }) {
                        Text(SummaryText2.sortHeaderLabel(key, model.sortOrder == key, !model.ascending), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        adding?.let { designation ->
            val lookup = remember(designation) { TargetLookupModel(analysis, scope, initialQuery = designation, magnitudeLimitParam = model.magnitudeText) }
            LaunchedEffect(lookup) { lookup.autoRefresh() }
            CometAddDialog(lookup, analysis.session.exposureTemplates.map { it.name }) { adding = null }
        }
        val content = BodyPaneItemContent(rows, setOfNotNull(selected), true, { selected = it }, null)
        LazyColumn(Modifier.weight(1f)) {
            items(rows.size) { index -> with(content) { renderRow(index) } }
        }
    }
}

/** One object's row: its cells on one line, the detail below, highlighted when selected. */
@Composable
internal fun LazyItemScope.resultRow(
    row: ProjectRow,
    selected: Set<String>,
    highlighted: Boolean,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)?,
) {
    val background = if (highlighted && row.name in selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    Column(Modifier.fillMaxWidth().background(background).clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val style = MaterialTheme.typography.bodySmall
            Text(row.alias?.let { "${row.label} ($it)" } ?: row.label, Modifier.weight(3f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = style)
            listOf(row.kind, row.magnitude, row.peakNight, row.nights, row.dates, row.bestMonth, row.perihelion).forEach {
                Text(it, Modifier.weight(1f), maxLines = 1, style = style)
            }
            trailing?.invoke()
        }
        Text(row.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
