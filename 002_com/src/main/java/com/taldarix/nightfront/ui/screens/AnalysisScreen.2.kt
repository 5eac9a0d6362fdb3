package com.taldarix.nightfront.ui.screens

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ninalog.LastNightView
import com.taldarix.nightfront.ninalog.NightLogLocator
import com.taldarix.nightfront.ninalog.NightSelection
import com.taldarix.nightfront.ninalog.OverheadSetting
import com.taldarix.nightfront.ninalog.ReductionsOverview
import com.taldarix.nightfront.ninalog.RowStyle
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AnalysisTab
import com.taldarix.nightfront.ui.LogMessages
import com.taldarix.nightfront.ui.components.CollapsibleSection
import com.taldarix.nightfront.ui.components.LastNightSummary
import com.taldarix.nightfront.ui.components.OverheadBreakdown
import com.taldarix.nightfront.ui.components.OverheadReductions
import com.taldarix.nightfront.ui.components.OverheadSettingsTable
import com.taldarix.nightfront.ui.components.SectionHeading
import com.taldarix.nightfront.ui.components.rememberFileOverheads
import com.taldarix.nightfront.ui.components.rememberRecommendations
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ═══════════════════════════ Last night page ═════════════════════════════

private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
private fun LastNightPage(
    state: AnalysisState,
    onSeeReport: () -> Unit,
) {
    val snapshot = state.snapshot
    // Shown only when a file picker is available and the logs cannot be read, so the hint about
    // choosing files is not shown where it is of no use.
    if (state.filePicker != null && !snapshot.logsReadable) {
        val cap = NightLogLocator.statusLine(snapshot.logLocation)
        Text(
            text = "$cap Choose files… reads log files you pick.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    val folder = snapshot.analysisResult
    // The summary line is only shown once an analysis result exists.
    val folderSummary = LastNightView.summaryLine(
        snapshot.source,
        snapshot.nights.size,
        folder,
    )?.takeIf { folder != null }
    if (folderSummary != null) {
        Text(
            text = folderSummary,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }

    val result = snapshot.currentNight
    val equipment = snapshot.includeAll
    val shotScope = snapshot.lastSettingsChange
    val requestedSession = snapshot.nightTotals
    val report = snapshot.source
    val runningActivity = snapshot.nightScope
    val error = snapshot.selectedNights
    // The totals are rebuilt only when one of these keys changes; other recompositions reuse the
    // cached table. The block also reads the last night's rows, the targets and the last settings
    // change.
    val table = remember(
        folder,
        shotScope,
        result,
        requestedSession,
        report,
        runningActivity,
        error,
        equipment,
    ) {
        val logContext = snapshot.lastNight
        // Without a last night the totals are still built, from an empty row list.
        val recentRows = logContext?.rows ?: emptyList()
        LastNightView.buildTotals(
            folder,
            recentRows,
            snapshot.targets,
            snapshot.lastSettingsChange,
            snapshot.source,
            equipment,
        )
    }
    // Shown only before an analysis exists and when stored totals have something to show: a latest
    // entry or at least one total.
    if (folder == null && (table.latest != null || table.totals.isNotEmpty())) {
        Text(
            text = "Press Analyze for the per-target report; below, the stored totals.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    HorizontalDivider()
    LastNightSummary(
        snapshot,
        table,
        folder,
        onSeeReport,
    )
}

// ══════════════════════════════ Overheads page ═══════════════════════════

@Composable
private fun OverheadsPage(tab: AnalysisTab) {
    val analysis = tab.state
    val result = analysis.snapshot
    val hasCapturedAny = result.hasCapturedNights
    val requestedSession = result.analysisResult
    // Recommendations need captured nights and the per-file overheads need an analysis result.
    // Otherwise each stays null and the branches below fall through.
    val recList = if (hasCapturedAny)
        rememberRecommendations(analysis) else null
    val filtered = if (requestedSession == null)
        null else rememberFileOverheads(analysis, requestedSession)
    // Remembered per analysis, so the same lambda instance is passed to the tables until the
    // analysis object changes.
    val applySetting = remember(analysis) {
        { setting: OverheadSetting -> analysis.applySetting(setting) }
    }

    Text(
        text = "Overheads measured from NINA's logs, read on this computer. " +
            "Apply edits the open config; Save keeps it.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
    val sumText = result.statusMessage
    if (sumText != null) {
        Text(
            text = sumText,
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    SectionHeading(
        title = "Setting recommendations",
        action = "Edit on System › Overheads ›",
        onAction = { tab.openOverheadSettings() },
    )
    // Branch order matters: captured nights take precedence over analyzed files, and an empty note
    // replaces the table entirely.
    if (hasCapturedAny && recList?.emptyNote != null) {
        Text(
            text = recList.emptyNote,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    } else if (hasCapturedAny && recList != null) {
        Text(
            text = "From the selected nights since each setting's last change; " +
                "grayed rows have too few samples.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // Relative column weights of the settings table.
        OverheadSettingsTable(
            recList.settings,
            listOf(2.2f, 1.1f, 1.2f, 1.6f, 1.6f),
            applySetting,
            1.0f,
        )
        recList.footnote?.let { posture ->
            Text(
                text = posture,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        val requestedSessions = result.requestedNights.size
        val selectedSessions = result.selectedNights.size
        val rows = recList.settings.rows
        // A single greyed row is enough to change the caption. A null caption shows nothing.
        val greyed = rows.any { it.style == RowStyle.GREYED }
        NightSelection.caption(
            result.nightScope,
            requestedSessions,
            selectedSessions,
            greyed,
        )?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
    } else if (hasCapturedAny) {
        // Reached when captured nights exist but no recommendations are available, so the library
        // status explains why.
        Text(
            text = LogMessages.libraryStatus(result.libraryState),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    } else if (filtered != null) {
        // Without captured nights the breakdown comes only from the analyzed files.
        Text(
            text = "From the analyzed log files only; nothing is stored.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        Text(
            text = NightLogLocator.statusLine(result.logLocation),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        OverheadBreakdown(filtered, applySetting)
    } else {
        // Reached when there are neither captured nights nor an analysis result.
        val capName = NightLogLocator.statusLine(result.logLocation)
        Text(
            text = "$capName Or pick log files with Choose files… above to see " +
                "them once.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    SectionHeading(
        title = "Ways to reduce overhead",
        sub = "changes you make in NINA; NightFront changes nothing there",
    )
    // Recomputed only when the per-file overheads change. It also runs with null, before any
    // analysis.
    val reductions = remember(filtered) { ReductionsOverview.forOverheads(filtered) }
    OverheadReductions(result, reductions) { tab.openOverheadSettings() }
    if (requestedSession != null) {
        val sequenceCount = result.nights.size
        // Formatted to the minute in the system time zone. A null last change stays null and is
        // passed on as such.
        val lastConfigChangeDate = result.lastSettingsChange
            ?.let { dateFormatter.format(it.atZone(ZoneId.systemDefault())) }
        val bgNote = LogMessages.scopeLine(
            sequenceCount,
            lastConfigChangeDate,
            hasCapturedAny,
        )
        Text(
            text = bgNote,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    HorizontalDivider()
    CollapsibleSection(
        result,
        "Supporting evidence · how the recommendations were reached",
        false,
    ) {
        // The recommendations, the overheads and the apply callback are passed through unchanged,
        // so the evidence matches the sections above.
        SupportingEvidence(filtered, result, hasCapturedAny, applySetting, recList, analysis)
    }
}
