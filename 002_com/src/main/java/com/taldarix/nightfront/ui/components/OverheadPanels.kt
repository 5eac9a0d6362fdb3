package com.taldarix.nightfront.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ninalog.FilterOffsetsReport
import com.taldarix.nightfront.ninalog.FilterOffsetsReporter
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.OverheadDialogBuilder
import com.taldarix.nightfront.ninalog.OverheadDialogModel
import com.taldarix.nightfront.ninalog.OverheadSetting
import com.taldarix.nightfront.ninalog.ReductionEntry
import com.taldarix.nightfront.ninalog.ReductionRecommendation
import com.taldarix.nightfront.ninalog.ReductionsOverview
import com.taldarix.nightfront.ui.AnalysisSnapshot
import com.taldarix.nightfront.ui.AnalysisState
import java.util.Locale

/** The per-file overheads of [snapshot], rebuilt only when the analysis changes. */
@Composable
fun rememberFileOverheads(state: AnalysisState, snapshot: LogSnapshot): OverheadDialogModel =
    remember(state, snapshot) { OverheadDialogBuilder.build(snapshot) }

/** The Autofocus page's per-file overheads of [output]. */
@Composable
fun analysisReport(state: AnalysisState, output: LogSnapshot): OverheadDialogModel = rememberFileOverheads(state, output)

/** The NightFront plugin's filter-offsets file beside the open config, or null when there is none. */
@Composable
fun analysisSettings(state: AnalysisState): FilterOffsetsReport? {
    val file = state.file
    return remember(file) { file?.let { FilterOffsetsReporter.readFilterOffsets(it.toPath()) } }
}

/** The analyzed files' summary and the settings they recommend. */
@Composable
fun OverheadBreakdown(model: OverheadDialogModel, onApply: (OverheadSetting) -> Unit) {
    for (line in model.summary) Text(line, style = MaterialTheme.typography.bodySmall)
    OverheadSettingsTable(model.settings, listOf(2.2f, 1.1f, 1.2f, 1f, 1.2f, 1.2f, 1f), onApply)
}

/** The ways to reduce overhead, or why there are none. */
@Composable
fun OverheadReductions(snapshot: AnalysisSnapshot, overview: ReductionsOverview, onOpenSettings: () -> Unit) {
    overview.emptyText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    for (entry in overview.entries) {
        when (entry) {
            is ReductionEntry.Full -> renderReductionCard(snapshot.controller, entry.view)
            is ReductionEntry.Pointer -> TextButton(onClick = onOpenSettings) { Text("${entry.text} (${entry.goesTo} ›)") }
        }
    }
}

/** One reduction finding: what it costs, and what to change in NINA. */
@Composable
fun renderReductionCard(controller: Any?, rec: ReductionRecommendation) {
    renderAnalysisSection(controller, rec.rule.title, false) {
        Text(
            "${rec.occurrences} time${if (rec.occurrences == 1) "" else "s"} on ${rec.nightsAffected} of " +
                "${rec.imagingNights} nights: about ${"%.1f".format(Locale.ROOT, rec.totalMinutes)} min in all " +
                "(${"%.1f".format(Locale.ROOT, rec.minutesPerImagingNight)} per imaging night).",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(rec.remedy, style = MaterialTheme.typography.bodyMedium)
        rec.tradeOff?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    }
}

/** The evidence behind the per-file overheads: slews, centring, the night's time, dither settles and each night. */
@Composable
fun AnalysisDetailSections(controller: Any?, model: OverheadDialogModel, captured: Boolean, onApply: (OverheadSetting) -> Unit) {
    // With captured nights the settings table above comes from them, so the analyzed files' own one shows here.
    if (captured) OverheadBreakdown(model, onApply)
    renderAnalysisSection(controller, "Slews by bucket", false) {
        OverheadSettingsTable(model.slewCells, listOf(2.4f, 1.2f, 1f, 1.2f, 1.2f, 1f), onApply)
        for (line in model.centring) Text(line, style = MaterialTheme.typography.bodySmall)
    }
    renderAnalysisSection(controller, "Where the night's time went", false) {
        OverheadSettingsTable(model.inventory.table, listOf(2.4f, 1f, 1.2f, 1.4f), onApply)
        for (line in model.inventory.notes + model.ditherSettle) Text(line, style = MaterialTheme.typography.bodySmall)
    }
    for (card in model.scorecards) {
        renderAnalysisSection(controller, card.title, false) {
            OverheadSettingsTable(card.table, emptyList(), onApply)
        }
    }
}
