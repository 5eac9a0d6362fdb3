package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisView
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.components.NightSelectionControls
import com.taldarix.nightfront.ui.components.NinaLogsFolderControls
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import java.time.format.DateTimeFormatter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.ninalog.SiteGroupPlanner
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.SessionState
import com.taldarix.nightfront.ui.components.blurCommitNumberField
import com.taldarix.nightfront.ui.components.renderAnalysisSection
import com.taldarix.nightfront.ui.horizonAltitude
import com.taldarix.nightfront.ui.toNinaEntries

/** Clock time format (hours and minutes). */
private val dateFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun AnalysisScreen(screen: ScreenState) {
    val m = screen.model
    Column(Modifier.fillMaxSize()) {
        NinaLogsFolderControls(m)
        Spacer(Modifier.height(4.dp))
        NightSelectionControls(m)
        Spacer(Modifier.height(8.dp))
        // Tabs come from AnalysisView.entries, so every entry appears as a tab and also needs a
        // page in the when below.
        SegmentedTabRow(
            AnalysisView.entries,
            screen.lastNight,
            { onTabSelected(screen, it) },
            { tabLabel(it) },
            tooltip = { tabTip(it) },
        )
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives this column only the height left under the controls and tabs, so the
        // page scrolls while they stay in place.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The when has no else branch, so a new AnalysisView entry will not compile until it
            // gets a page here.
            when (screen.lastNight) {
                AnalysisView.LastNight -> lastNightPage(m) { refreshLastNight(screen) }
                AnalysisView.Overheads -> overheadsPage(screen)
                AnalysisView.Autofocus -> autofocusPage(screen)
                AnalysisView.Guiding -> guidingPage(m)
                AnalysisView.Altitude -> altitudePage(m)
                AnalysisView.Moon -> moonPage(m)
                AnalysisView.Forecast -> forecastPage(m)
                AnalysisView.Report -> reportPage(m)
            }
        }
    }
}

// ═══════════════════════════ Last night page ═════════════════════════════

private val lastChangeFormatter: DateTimeFormatter =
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
            ?.let { lastChangeFormatter.format(it.atZone(ZoneId.systemDefault())) }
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

@Composable
private fun AltitudePage(state: AnalysisState) {
    val controller = state.controller
    // Every phase but DoneState shows its own text and yields null, which ends the page here; only
    // a finished read goes on to build a plan.
    val done =
        when (val phase = controller.phase) {
            SessionState.IdleState -> {
                Text(
                    "Press Analyze to read the sub records; every night they hold is read.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            SessionState.RunningState -> {
                Text(
                    "Reading the sub records…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.NothingToReadState -> {
                Text(
                    phase.note,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.FailedState -> {
                Text(
                    phase.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState.DoneState -> phase
        } ?: return
    val subs = state.toNinaEntries()
    val threshold = state.altitudeThreshold
    val mapping = controller.output?.sequenceState
    val plan =
        remember(done, subs, threshold, mapping) {
            // The threshold is held as a percentage and the planner takes a fraction, so 80
            // becomes 0.8.
            SiteGroupPlanner.buildPlan(done.read, subs, threshold / 100.0, mapping)
        }
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        "Moonless subs' efficiency against altitude, from every night's sub record; Apply edits the open config.",
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    controller.searchText?.let { found ->
        Text(
            found,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Text(
        LogTextFormatter.describeIssues(done),
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    LogTextFormatter.describeChartedTotals(plan.counts)?.let { totals ->
        Text(
            totals,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The note's wording depends on whether a sequence mapping came with the output.
    LogTextFormatter.describeUnsafeNote(
        plan.unsafeUnchecked,
        mappingAttached = mapping != null,
    )?.let { note ->
        Text(
            note,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // Each problem from the read is shown in the error colour ahead of any chart.
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // With nothing placed there is nothing to chart, so the page stops before the threshold field.
    if (plan.placed == 0) {
        Text(
            "No sub in the records could be placed on the sky.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Placed subs without a measurement have no efficiency to chart, so the page stops here as
    // well.
    if (plan.measured == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Counts commits, so the field can take the state's value again after each one.
    var submitted by remember { mutableStateOf(0) }
    blurCommitNumberField(
        label = "Efficiency threshold %",
        value = threshold.toString(),
        modifier = Modifier.width(200.dp),
        submitted = submitted,
        supporting =
            "The efficiency every band above the suggested Min Altitude keeps",
    ) { raw ->
        state.updateAltitudeThreshold(raw)
        submitted++
    }
    plan.sites.forEachIndexed { siteIndex, group ->
        val siteName = LogTextFormatter.describeSite(group)
        // Only listed sites have a configured horizon to look up; an unlisted site gets no
        // altitude and counts as having no custom horizon.
        val (altitude, customHorizon) =
            if (group.isListed) {
                horizonAltitude(state, group.site.name)
            } else {
                null to false
            }
        // Listed sites with a custom horizon, and unlisted sites, chart without Apply.
        val belowFloorOnly = group.isListed && !customHorizon
        HorizontalDivider()
        Text(
            LogTextFormatter.describeAltitudeLabel(group),
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            when {
                !group.isListed -> "Not one of this config's sites: charts only."
                customHorizon ->
                    "A custom horizon sets the floor here, not Min Altitude: no Apply."
                else -> "Nothing below the floor was measured, so a suggestion only raises it."
            },
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
        group.filters.forEachIndexed { filterIndex, band ->
            renderAnalysisSection(
                controller = controller,
                label = LogTextFormatter.describeAltitudeWithNight(group, band),
                expanded = siteIndex == 0 && filterIndex == 0,
            ) { columnScope ->
                altitudeSection(
                    band,
                    threshold,
                    altitude,
                    belowFloorOnly,
                    secondary,
                    state,
                    group,
                    siteName,
                    columnScope,
                )
            }
        }
    }
}
