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
import com.taldarix.nightfront.ui.components.blurCommitNumberField
import com.taldarix.nightfront.ui.components.renderAnalysisSection
import com.taldarix.nightfront.ui.horizonAltitude
import com.taldarix.nightfront.ui.toNinaEntries
import com.taldarix.nightfront.ninalog.AutofocusPresenter
import com.taldarix.nightfront.ninalog.FilterOffsetsReporter
import com.taldarix.nightfront.ninalog.InventoryRow
import com.taldarix.nightfront.ui.NightTitles
import com.taldarix.nightfront.ui.Tab
import com.taldarix.nightfront.ui.components.InventoryTableView
import com.taldarix.nightfront.ui.components.analysisReport
import com.taldarix.nightfront.ui.components.analysisSettings
import com.taldarix.nightfront.ui.components.renderReductionCard
import com.taldarix.nightfront.ui.AnalysisController
import com.taldarix.nightfront.ui.ReportFormatter
import com.taldarix.nightfront.ui.SessionState2
import com.taldarix.nightfront.ninalog.QualityAnalysis
import com.taldarix.nightfront.ninalog.Phd2Log
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontStyle
import com.taldarix.nightfront.ninalog.ConfigMatch
import com.taldarix.nightfront.ninalog.MoonEfficiencyAnalyzer
import com.taldarix.nightfront.ninalog.PlotKind
import com.taldarix.nightfront.ninalog.UnixTime
import com.taldarix.nightfront.ui.AnalysisText
import com.taldarix.nightfront.ui.MoonTableRequest
import com.taldarix.nightfront.ui.MoonTableResult
import com.taldarix.nightfront.ui.MoonText
import com.taldarix.nightfront.ui.components.MoonEfficiencyChart
import com.taldarix.nightfront.ui.components.NumberField
import com.taldarix.nightfront.ui.efficiencyModel
import com.taldarix.nightfront.ui.filterThresholds
import com.taldarix.nightfront.ui.isTableInForce
import com.taldarix.nightfront.ui.keptProfiles
import com.taldarix.nightfront.ui.moonSites
import com.taldarix.nightfront.ui.moonTableConfig
import com.taldarix.nightfront.ui.profileNamed
import com.taldarix.nightfront.ui.siteLatitude
import com.taldarix.nightfront.ui.siteLongitude
import com.taldarix.nightfront.ui.tableContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.app.ErrorLog
import com.taldarix.nightfront.ninalog.AutofocusPageView
import com.taldarix.nightfront.ninalog.GuideNight
import com.taldarix.nightfront.ninalog.LogSnapshot
import com.taldarix.nightfront.ninalog.OverheadDialogModel
import com.taldarix.nightfront.ninalog.OverheadInsightsView
import com.taldarix.nightfront.ninalog.SubGuidingFilter
import com.taldarix.nightfront.ui.AnalysisViewHints
import com.taldarix.nightfront.ui.GuidingChartFormatter
import com.taldarix.nightfront.ui.PlotAxis
import com.taldarix.nightfront.ui.PlotMetric
import com.taldarix.nightfront.ui.RunState
import com.taldarix.nightfront.ui.applyDevice
import com.taldarix.nightfront.ui.openOverheadSettings
import com.taldarix.nightfront.ui.applyFocusSetting
import com.taldarix.nightfront.ui.components.AnalysisDetailSections
import com.taldarix.nightfront.ui.components.ChangePointsSection
import com.taldarix.nightfront.ui.components.GuideRmsChart
import com.taldarix.nightfront.ui.components.PredictionErrorSection
import com.taldarix.nightfront.ui.components.RecencySection
import com.taldarix.nightfront.ui.components.SubGuidingChart
import com.taldarix.nightfront.ui.components.diagnosticsReport
import com.taldarix.nightfront.ui.components.overheadViewTable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import com.taldarix.nightfront.ninalog.AltitudeAdvisor
import com.taldarix.nightfront.ninalog.AltitudeCurve
import com.taldarix.nightfront.ninalog.AltitudeSiteGroup
import com.taldarix.nightfront.ninalog.AltitudeVerdict
import com.taldarix.nightfront.ninalog.MoonConditions
import com.taldarix.nightfront.ui.MoonProfileDraft
import com.taldarix.nightfront.ninalog.MoonTarget
import com.taldarix.nightfront.ui.ChartMetric
import com.taldarix.nightfront.ui.MoonProfile
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.NoticeHost
import com.taldarix.nightfront.ui.applyMinAltitudesTo
import com.taldarix.nightfront.ui.applyMoonTableTo
import com.taldarix.nightfront.ui.components.AltitudeEfficiencyChart
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.raiseMinAltitude
import com.taldarix.nightfront.ui.saveMoonTarget
import androidx.compose.material3.FilledTonalButton
import com.taldarix.nightfront.ninalog.ConsistencyResult
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSplit
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.NightForecast
import com.taldarix.nightfront.ui.NightSummaryText
import com.taldarix.nightfront.ninalog.ForecastAnalyzer
import com.taldarix.nightfront.ninalog.BlockSubs
import java.time.LocalDate
import com.taldarix.nightfront.ui.components.ForecastCloudChart
import com.taldarix.nightfront.ui.components.SlotSortMode
import com.taldarix.nightfront.ui.components.buildTable
import com.taldarix.nightfront.ui.moveTargets
import com.taldarix.nightfront.ui.setTargetPosition
import com.taldarix.nightfront.ui.setTargetSettings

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
            { selectView(screen, it) },
            { viewLabel(it) },
            tooltip = { viewDescription(it) },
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
                AnalysisView.LastNight -> LastNightPage(m) { openReport(screen) }
                AnalysisView.Overheads -> OverheadsPage(screen)
                AnalysisView.Autofocus -> AutofocusPage(screen)
                AnalysisView.Guiding -> GuidingPage(m)
                AnalysisView.Altitude -> AltitudePage(m)
                AnalysisView.Moon -> MoonPage(m)
                AnalysisView.Forecast -> ForecastPage(m)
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
private fun OverheadsPage(tab: Tab) {
    val analysis = tab.model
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
        { setting: OverheadSetting -> applyDevice(analysis, setting) }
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
        onAction = { openOverheadSettingsAction(tab) },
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
    OverheadReductions(result, reductions) { openOverheadSettingsAction(tab) }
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
    renderAnalysisSection(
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
            SessionState2.IdleState -> {
                Text(
                    "Press Analyze to read the sub records; every night they hold is read.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            SessionState2.RunningState -> {
                Text(
                    "Reading the sub records…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState2.NothingToReadState -> {
                Text(
                    phase.note,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState2.FailedState -> {
                Text(
                    phase.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
                null
            }

            is SessionState2.DoneState -> phase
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
            ) {
                AltitudePanelRow(
                    band,
                    threshold,
                    altitude,
                    belowFloorOnly,
                    secondary,
                    state.controller,
                    group,
                    siteName,
                )
            }
        }
    }
}

/** The Autofocus page: autofocus switches, filter offsets and the supporting evidence. */
@Composable
private fun AutofocusPage(tab: Tab) {
    val state = tab.model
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
        onAction = { openOverheadSettingsAction(tab) },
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
    renderAnalysisSection(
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
    // g.message is read only once guidance exists. A null message means there is data to show.
    when (val seed = when {
        snap == null -> "Press Analyze at the top of the page first."
        g == null -> "Choose PHD2's guide log folder above, then press Analyze."
        // A trailing period is added to the error text.
        g.message != null -> g.message + "."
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
                renderAnalysisSection(c, NightTitles.format(n.night), i == 0) {
                    guidingPageContent(n, snap, this)
                }
            }
            GuidingSubsSection(c, g!!)
        }
        else -> Text(seed, style = MaterialTheme.typography.bodyMedium)
    }
}

// Guiding-subs section of the analysis screen: shows the state of the analysis and, once it is done,
// its problems and each guided filter.
@Composable
private fun GuidingSubsSection(logs: AnalysisController, phd2: Phd2Log) {
    HorizontalDivider()
    Text("Guiding against the subs", style = MaterialTheme.typography.titleMedium)
    val phase = logs.phase
    // Every phase but DoneState shows its status text and yields null.
    val done: SessionState2.DoneState? = when (phase) {
        SessionState2.IdleState -> {
            Text(
                "Press Analyze to read the sub records; every night they hold is read.",
                style = MaterialTheme.typography.bodyMedium,
            )
            null
        }

        SessionState2.RunningState -> {
            Text("Reading the sub records…", style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.NothingToReadState -> {
            Text(phase.note, style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.FailedState -> {
            Text(phase.message, style = MaterialTheme.typography.bodyMedium)
            null
        }

        is SessionState2.DoneState -> phase
    }
    // No report is computed until the analysis is done.
    if (done == null) {
        return
    }
    // Keyed on both the finished state and the guide log, so the analysis reruns only when either
    // changes and is reused on other recompositions.
    val report = remember(done, phd2) {
        QualityAnalysis.groupResults(done.read, phd2)
    }
    val accent = MaterialTheme.colorScheme.primary
    Text(
        "Each measured sub's guide RMS during its exposure against its star size; a ring is a rejected sub.",
        color = accent,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Problems are listed before the zero-sub check, so they still show when no sub is found.
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // With no subs, the coverage line and filter sections are skipped.
    if (report.sumSubs == 0) {
        Text(
            "The sub records hold no sub on the nights read.",
            style = MaterialTheme.typography.labelLarge,
        )
        return
    }
    Text(
        ReportFormatter.describeCoverage(report),
        color = accent,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (report.countCharted == 0) {
        // Reachable when every sub is unguided or unmeasured on the nights read.
        Text(
            "No sub of the nights read is both guided and measured.",
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // Unlike the zero-sub case, filters are still listed when nothing is charted. Only the first
    // section starts expanded.
    report.filters.forEachIndexed { index, filter ->
        renderAnalysisSection(
            logs,
            ReportFormatter.guidingLine(filter),
            expanded = index == 0,
        ) {
            guidingSubsContent(filter, accent, this)
        }
    }
}

@Composable
private fun MoonPage(state: AnalysisState) {
    val controller = state.controller
    // Every status but a finished analysis shows one line and ends the page.
    val structure = when (val status = controller.phase) {
        SessionState2.IdleState -> {
            Text(
                "Press Analyze to read the sub records; every night they hold is read.",
                style = MaterialTheme.typography.bodyMedium,
            )
            null
        }
        SessionState2.RunningState -> {
            Text("Reading the sub records\u2026", style = MaterialTheme.typography.bodyMedium)
            null
        }
        is SessionState2.FailedState -> {
            Text(status.message, style = MaterialTheme.typography.bodyMedium)
            null
        }
        is SessionState2.NothingToReadState -> {
            Text(status.note, style = MaterialTheme.typography.bodyMedium)
            null
        }
        is SessionState2.DoneState -> status
    } ?: return
    val sites = moonSites(state)
    val overall = state.defaultThresholdPercent
    val kept = keptProfiles(state)
    val profileMinEl = state.profileMinElevation
    val freeScheduling = controller.scheduling
    val overheadPolicy = freeScheduling?.overheadPolicy
    val recordCount = state.records.size
    // The model is remembered only on the finished structure, the record count and the kept
    // profiles, so other state it reads refits nothing until one of these three changes.
    val model = remember(structure, recordCount, kept) { efficiencyModel(state) }
    val thresholds = filterThresholds(state)
    // Every input to the analysis is a key, so changing a site, a profile, the elevation floor,
    // the overhead policy or any threshold reruns it. A filter with no threshold of its own uses
    // the default; with the default at 70 and no entry for a filter, that filter is judged at 70.
    val plan = remember(structure, sites, kept, profileMinEl, overheadPolicy, overall, thresholds, model) {
        MoonEfficiencyAnalyzer.analyze(
            structure.read.subs,
            sites,
            kept,
            profileMinEl,
            model,
            overheadPolicy,
            { filter -> thresholds[filter] ?: overall },
        )
    }
    val mutedColor = MaterialTheme.colorScheme.secondary
    Text(
        "Subs' efficiency under the Moon, fitted to a moonlit-sky model; Apply edits the open config.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    controller.notice?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    Text(AnalysisText.summary(structure), color = mutedColor, style = MaterialTheme.typography.bodySmall)
    AnalysisText.skippedNote(plan.skipped)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    // The note is told whether a scheduling overhead policy exists. Without scheduling the
    // analysis runs with a null policy.
    MoonText.overheadNote(plan, overheadPolicy != null)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    MoonText.coverageNote(plan)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    for (warning in structure.problems) {
        Text(warning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // With nothing placed or nothing measured there is nothing to chart. The page ends before the
    // threshold field and the plots.
    if (plan.placedCount == 0) {
        Text("No sub in the records could be placed on the sky.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    if (plan.measuredCount == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Text that is not an integer, including empty text, leaves the default unchanged and bumps
    // this key so the field shows the stored value again.
    var resetKey by remember { mutableStateOf(0) }
    NumberField(
        label = "Default threshold %",
        value = overall.toString(),
        modifier = Modifier.width(200.dp),
        resetKey = resetKey,
        supportingText = "The efficiency a profile with none of its own keeps; the Altitude chip's too",
        onValueChange = { text ->
            val percent = text.toIntOrNull()
            if (percent != null) state.setDefaultThresholdPercent(percent) else resetKey++
        },
    )
    Text(
        "Shading, curves and contour are the model; dots are measured subs.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    val latitudes = sites.associateWith { siteLatitude(state, it) }
    val longitudes = sites.associateWith { siteLongitude(state, it) }
    // Each site's horizon pairs its floor, widened to a double, with its horizon profile.
    val horizons = sites.associateWith { site ->
        val (floor, profile) = state.horizonFor(site.id)
        floor.toDouble() to profile
    }
    // Whole seconds since the epoch, truncated by integer division; this value is part of each
    // table request built below.
    val now = UnixTime.fromSeconds(System.currentTimeMillis() / 1000)
    val builder = controller.viewFor(structure)
    for (plot in plan.plots) {
        HorizontalDivider()
        Text(MoonText.plotTitle(plot), style = MaterialTheme.typography.titleSmall)
        Text(MoonText.plotSummary(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        Text(MoonText.plotDetail(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        // Only profile plots get a threshold field, even when another kind carries a name that
        // matches a profile.
        val profile = profileNamed(state, plot.profileName)?.takeIf { plot.kind == PlotKind.PROFILE }
        if (profile != null) {
            // Keyed on the profile, so a different profile starts with its own counter.
            var profileResetKey by remember(profile) { mutableStateOf(0) }
            NumberField(
                label = "Efficiency threshold %",
                value = MoonText.thresholdValue(profile.thresholdPercent, overall),
                modifier = Modifier.width(200.dp),
                resetKey = profileResetKey,
                supportingText = "The efficiency this profile's curve and table keep; until set, it uses the default",
                onCommit = { text, committed ->
                    if (committed) {
                        // The value is stored only on commit, and text that is not an integer is
                        // passed as null. The bump then makes the field show the stored value.
                        state.setProfileThreshold(profile, text.toIntOrNull())
                        profileResetKey++
                    }
                },
                onValueChange = {},
            )
        }
        state.profileInConfig(plot.profileName)?.let { configured ->
            state.moonTablesSummary(configured)?.let { summary ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        summary,
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Removal acts on the configured profile at every site, not just the ones
                    // charted here.
                    HoverTip("Remove this profile's moon tables, at every site: its filters then plan with Separation and Width everywhere.") {
                        RemoveMoonTablesButton(controller, state, configured)
                    }
                }
            }
        }
        val request = MoonTableRequest(plot, latitudes, longitudes, plot.subs, horizons, now)
        // Only profile plots ask the builder for tables. Other kinds get a ready result with no
        // table set, so they show neither the building line nor an error.
        val built = if (plot.kind == PlotKind.PROFILE) builder.resultFor(request) else MoonTableResult.Ready(null)
        if (plot.kind == PlotKind.PROFILE) {
            // Builds the moon table again whenever the builder or its request changes.
            LaunchedEffect(builder, request) {
                builder.build(request)
            }
        }
        if (built is MoonTableResult.Building) {
            Text("Building moon table\u2026", color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        (built as? MoonTableResult.Failed)?.let {
            Text(
                MoonText.buildError(it.error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val ready = built as? MoonTableResult.Ready
        val tableSet = ready?.tables
        if (tableSet != null) {
            if (tableSet.noScaleKnown) {
                Text(
                    "No moon table: no filter's scale is known yet.",
                    color = mutedColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for (site in tableSet.sites) {
                Text(MoonText.siteNote(site), color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            MoonText.tableSetNote(tableSet.notes)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        // No tables while building, after a failure, for non-profile plots, or when the set holds
        // none.
        val tables = tableSet?.tables ?: emptyList()
        val context = tableContext(state, plot.profileName, tables)
        // Without tables, a plot is still charted from its model alone, except a missing plot,
        // which gets no chart.
        if (tables.isEmpty() && plot.kind != PlotKind.MISSING) {
            MoonEfficiencyChart(plot, null, Modifier.fillMaxWidth())
        }
        for (table in tables) {
            // A filter shows either its usage or its problem, never both. A filter with neither
            // shows only its chart and rows.
            val usage = ready?.usage?.get(table.filter)
            if (usage != null) {
                HoverTip("Dark moon-up time a target at the floor can use: the share each rule allows") {
                    MoonUsageDetails(table, usage, mutedColor)
                }
                Text(MoonText.usageSummary(plot, usage), style = MaterialTheme.typography.bodyMedium)
                Text(MoonText.usageShares(usage.shares), style = MaterialTheme.typography.bodyMedium)
            } else {
                ready?.problems?.get(table.filter)?.let {
                    Text(
                        MoonText.problemText(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            MoonEfficiencyChart(plot, table, Modifier.fillMaxWidth())
            Text(MoonText.tableSummary(table), style = MaterialTheme.typography.bodySmall)
            val config = moonTableConfig(state, plot.profileName, table.filter)
            for (line in MoonText.configLines(config, table)) {
                Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            MoonText.configNote(config, table)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(MoonText.tableTitle(table), style = MaterialTheme.typography.bodyMedium)
                // A table already in force gets a label in place of the Apply button.
                if (isTableInForce(state, plot.profileName, table)) {
                    Text(
                        "This table is in force.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                    )
                } else {
                    HoverTip(MoonText.applyHint(table, plot.currentThreshold, context)) {
                        ApplyMoonTableButton(state, plot, table)
                    }
                }
            }
            // Keyed by plot and table, so each table keeps its own collapsed state; collapsed by
            // default.
            CollapsibleSection(controller, MoonText.tableSectionKey(plot, table), false, MoonText.tableSectionTitle(table)) {
                MoonTableRows(table, mutedColor)
            }
        }
        val absent = plot.configMatch as? ConfigMatch.Absent
        // A binding is previewed only for a profile absent from the config. A present one passes
        // null.
        val binding = absent?.let { state.bindingPreview(it.name) }
        MoonText.addProfileNote(plot, binding)?.let { note ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(note, style = MaterialTheme.typography.bodyMedium)
                val match = plot.configMatch
                // The note can show for a plot that is not absent, but the add button needs the
                // absent match, so it appears only then.
                if (match is ConfigMatch.Absent) {
                    HoverTip("Add this profile to the open config and bind these filters' rows that have none. Save keeps it") {
                        AddProfileButton(state, match, plot)
                    }
                }
            }
        }
        (plot.configMatch as? ConfigMatch.Present)?.let { present ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shown only when the plot's profile is present in the config, next to the button
                // that sets its threshold there.
                Text(MoonText.thresholdNote(plot.profileName, context), style = MaterialTheme.typography.bodyMedium)
                HoverTip("Set this in the open config; every filter bound to it moves. Save keeps it") {
                    SetThresholdButton(state, plot, present)
                }
            }
        }
        MoonText.fitNote(plot)?.let {
            Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        MoonText.suggestionNote(plot)?.let { note ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(note, color = mutedColor, style = MaterialTheme.typography.bodySmall)
                plot.suggestion?.let { suggestion ->
                    HoverTip(MoonText.suggestionHint(plot.profileName!!, suggestion, context.baseline)) {
                        ApplySuggestionButton(state, plot, suggestion)
                    }
                }
            }
        }
        // Each depth gets its own section, collapsed by default and keyed by plot and depth.
        for (depth in plot.subDepths) {
            CollapsibleSection(controller, MoonText.depthSectionKey(plot, depth), false, MoonText.depthSectionTitle(depth)) {
                SubDepthRows(depth, mutedColor, plot)
            }
        }
    }
}

@Composable
private fun reportPage(m1: AnalysisState) {
    // The diagnostics report, or a hint while there is no analysis output yet.
    val bq1 = m1.controller

    val cb1: LogSnapshot? = bq1.output
    if (cb1 != null) {
        diagnosticsReport(cb1)
    } else {
        Text("Report for NightFront support", style = MaterialTheme.typography.titleSmall)
        // A ReadyState run with no output yet counts as still reading. Any other state means
        // analysis has not been started.
        val s = if (bq1.state is RunState.ReadyState) "Reading the logs… the report appears here when done." else "Press Analyze at the top of the page first."
        Text(s, style = MaterialTheme.typography.bodyMedium)
    }

    // Divider between the report and the crash-log section.
    HorizontalDivider()

    // NightFront's own crash log.
    Text("Crashes in NightFront itself", style = MaterialTheme.typography.titleSmall)
    // The crash-log note is shown in every state, so support can find it even when analysis never
    // produced output.
    val s = LogMessages.crashLogNote(ErrorLog.logPath().toString())
    val ac1 = MaterialTheme.typography.bodySmall
    Text(s, color = MaterialTheme.colorScheme.secondary, style = ac1)
}

private fun readIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun readSecondIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeSecondIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun readThirdIntState(at1: MutableState<Int>): Int {
    return at1.value
}

private fun writeThirdIntState(at1: MutableState<Int>, i1: Int) {
    at1.value = i1
}

private fun selectView(dv1: ScreenState, f1: AnalysisView) {
    dv1.lastNight = f1
}

private fun viewLabel(f1: AnalysisView): String {
    return f1.label
}

private fun viewDescription(f1: AnalysisView): String {
    return AnalysisViewHints.analysisViewDescription(f1)
}

private fun openReport(dv1: ScreenState) {
    dv1.lastNight = AnalysisView.Report
}

private fun setSavedOverhead(m1: AnalysisState, v: OverheadSetting) {
    applyDevice(m1, v)
}

private fun openOverheadSettingsAction(dv1: ScreenState) {
    openOverheadSettings(dv1)
}

private fun openAutofocus(dv1: ScreenState) {
    dv1.lastNight = AnalysisView.Autofocus
}

@Composable
private fun overheadsPageContent(
    x: OverheadDialogModel?,
    bq1: AnalysisController,
    z: Boolean,
    function: (Any) -> Unit,
    dc1: OverheadInsightsView?,
    m1: AnalysisState,
    p1: ColumnScope
) {
    // A null dialog model means there is no analysis output, so a prompt is shown in place of the
    // detail sections.
    if (x != null) {
        AnalysisDetailSections(bq1, x, z, function)
    } else {
        Text("Press Analyze above for slew detail and time between frames; autofocus cadence is on Autofocus.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
    }
    // These sections depend only on the insights view, so they can appear even when the dialog
    // model is null.
    if (dc1 != null) {
        PredictionErrorSection(bq1, dc1)
        RecencySection(bq1, dc1)
        ChangePointsSection(m1, dc1)
    }
}

private fun setSavedOverheadAlt(m1: AnalysisState, v: OverheadSetting) {
    applyDevice(m1, v)
}

private fun openOverheadSettingsAlt(dv1: ScreenState) {
    openOverheadSettings(dv1)
}

@Composable
private fun autofocusPageContent(
    p1: AutofocusPageView,
    function: (Any) -> Unit,
    p2: ColumnScope
) {
    val r1 = p1.autofocus
    // The early return keeps the "Press Analyze" prompt for the case with no autofocus data only.
    if (r1 != null) {
        for (s in r1.summary) Text(s, style = MaterialTheme.typography.bodySmall)
        val s: String? = p1.startupAutofocus
        if (s != null) {
            Text(
                s, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall
            )
        }
        val t = r1.nights
        // Relative column weights of the autofocus table.
        overheadViewTable(
            t, listOf(1.3f, 1.0f, 1.0f, 1.6f, 1.0f, 1.2f), function
        )
        return
    }
    Text("Press Analyze above for runs by cause and the interval per night.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall)

}

@Composable
private fun guidingPageContent(
    ao1: GuideNight,
    cb1: LogSnapshot?,
    p1: ColumnScope
) {
    val s: String? = GuidingChartFormatter.describeRmsSummary(ao1)
    if (s != null) {
        Text(s, style = MaterialTheme.typography.bodyMedium)
    }
    for (`as` in ao1.targets) {
        Text(
            GuidingChartFormatter.describeTargetRms(`as`, ao1.unit),
            style = MaterialTheme.typography.bodySmall
        )
    }
    for (s in GuidingChartFormatter.buildNotes(ao1)) {
        val l = MaterialTheme.typography.bodySmall
        Text(s, color = MaterialTheme.colorScheme.secondary, style = l)
    }
    // The night's recorded conditions go with the time axis only.
    GuideRmsChart(
        ao1, PlotAxis.TIME, Modifier.fillMaxWidth(),
        cb1!!.forecastsByDate[ao1.night]?.usableConditions?.samples() ?: emptyList()
    )
    // The altitude chart gets no condition samples, since recorded conditions only line up with
    // the time axis.
    GuideRmsChart(ao1, PlotAxis.ALTITUDE, Modifier.fillMaxWidth())

}

@Composable
private fun guidingSubsContent(
    o: SubGuidingFilter,
    l1: Color,
    p1: ColumnScope
) {
    Text(
        ReportFormatter.describeFrames(o),
        style = MaterialTheme.typography.bodySmall
    )
    // Nothing is drawn when there is no left-out summary. When there is one, it uses the caller's
    // colour.
    val s: String? = ReportFormatter.leftOutSummary(o)
    if (s != null) {
        Text(
            s,
            color = l1,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The RMS line is skipped when there is no summary. The frame description above it is always
    // shown.
    val s1: String? = ReportFormatter.rmsSummary(o)
    if (s1 != null) {
        Text(s1, style = MaterialTheme.typography.bodyMedium)
    }

    SubGuidingChart(o, PlotMetric.FWHM, Modifier.fillMaxWidth())
    SubGuidingChart(o, PlotMetric.ECCENTRICITY, Modifier.fillMaxWidth())
}

/**
 * Bumps the counter only when applyFocusSetting returns false, so the count is of rejected
 * settings, not of all attempts.
 */
private fun countFocusMisses(m1: AnalysisState, at1: MutableState<Int>, s: String) {
    if (!applyFocusSetting(m1, s)) {
        writeIntState(at1, readIntState(at1) + 1)
    }
}

// ---------------------------------------------------------------------------
// The altitude page: one curve's details, verdict and charts.
// ---------------------------------------------------------------------------

@Composable
private fun ColumnScope.AltitudePanelRow(
    curve: AltitudeCurve,
    minAltitude: Int,
    suggestedAltitude: Double?,
    canRaise: Boolean,
    mutedColor: Color,
    controller: AnalysisController,
    group: AltitudeSiteGroup,
    siteName: String,
) {
    // The title is always shown. The subtitle, summary and footnote appear only when their
    // formatter returns non-null.
    Text(LogTextFormatter.title(curve), style = MaterialTheme.typography.bodySmall)
    LogTextFormatter.subtitle(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    LogTextFormatter.summary(curve, minAltitude)?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    // A null suggested altitude is passed as 0.0, both here and in the verdict line below.
    val verdict = AltitudeAdvisor.verdict(curve, suggestedAltitude ?: 0.0)
    // A raise is only offered where raising is allowed.
    val raise = (verdict as? AltitudeVerdict.Raise)?.takeIf { canRaise }

    // When raising is not allowed, the row still appears for a Hold verdict but is hidden for any
    // other verdict.
    if (canRaise || verdict is AltitudeVerdict.Hold) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                LogTextFormatter.verdictLine(verdict, suggestedAltitude ?: 0.0),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button appears only for a Raise verdict where raising is allowed. It targets
            // this group's filter name and site.
            raise?.let { step ->
                HoverTip("Raise Min Altitude at this site in the open config; Save keeps it") {
                    TextButton(
                        onClick = { controller.raiseMinAltitude(group.filter.name, siteName, step.altitude) },
                    ) {
                        Text(LogTextFormatter.raiseLabel(step.altitude))
                    }
                }
            }
        }
    }

    LogTextFormatter.footnote(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }

    // The suggested altitude is drawn only when raising is allowed. The raise step is marked only
    // on this efficiency chart.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.EFFICIENCY,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        raise?.altitude,
        Modifier.fillMaxWidth(),
    )
    // The FWHM chart never shows a raise marker, even when the efficiency chart above does.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.FWHM,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        null,
        Modifier.fillMaxWidth(),
    )
}

// Falls back to the default when there is no key or no value for it.
private fun percentFor(fallback: Int, values: Map<String, Int>, key: String?): Double =
    (key?.let { values[it] } ?: fallback) / 100.0

// Counts sites whose min altitudes could not be applied.
private fun applyMinAltitudesCounting(
    controller: AnalysisController,
    failures: MutableState<Int>,
    siteName: String,
) {
    // Each failed site adds one to the shared count, so a batch over several sites accumulates.
    if (!controller.applyMinAltitudesTo(siteName)) {
        failures.value = failures.value + 1
    }
}

// Counts selected sites whose moon table could not be applied.
private fun applyMoonTableCounting(
    controller: AnalysisController,
    profile: MoonProfile,
    failures: MutableState<Int>,
    siteName: String,
    selected: Boolean,
) {
    // Unselected sites are skipped before the apply call, so they never count as failures.
    if (selected && !controller.applyMoonTableTo(profile, siteName)) {
        failures.value = failures.value + 1
    }
}

private fun ignoreString(s: String) {
}

// ---------------------------------------------------------------------------
// Moon scheduling
// ---------------------------------------------------------------------------

@Composable
private fun ClearMoonTableButton(
    notices: NoticeHost,
    controller: AnalysisController,
    profile: MoonProfile,
) {
    // A null result from clearMoonTable is shown as the default success notice. Any non-null
    // string is shown instead.
    TextButton(
        onClick = {
            val message = controller.clearMoonTable(profile)
                ?: "Moon table cleared: Separation and Width plan everywhere."
            notices.show(message)
        },
    ) {
        Text("Clear")
    }
}

@Composable
private fun MoonTargetText(
    target: MoonTarget,
    conditions: MoonConditions,
    mutedColor: Color,
) {
    Text(
        MoonTextFormatter.describe(target, conditions),
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SaveMoonTargetButton(
    controller: AnalysisController,
    draft: MoonProfileDraft,
    target: MoonTarget,
) {
    // The draft must carry a profile id before Save is clicked, or the non-null assertion throws.
    TextButton(
        onClick = { controller.saveMoonTarget(draft.profileId!!, target, draft.profileName) },
    ) {
        Text("Save")
    }
}

/** A Moon table followed by its text caption. */
@Composable
private fun MoonSampleLabel(table: MoonTableBuild, color: Color) {
    buildTable(table, Modifier.fillMaxWidth())
    Text(MoonTextFormatter.describeTableGrid(table), color = color,
        style = MaterialTheme.typography.bodySmall)
}

/** Applies a new-profile verdict's filters and curve to the targets. */
@Composable
private fun NewProfileButton(s: AnalysisState, result: ConsistencyResult, view: MoonFilterView) {
    // The cast runs only when clicked, so callers must pass a NewProfile result or the click
    // throws; after the cast `result.curve` reads through the smart cast.
    FilledTonalButton(onClick = {
        s.setTargetSettings((result as ConsistencyResult.NewProfile).filters, result.curve)
    }) {
        Text(MoonTextFormatter.describeView(view))
    }
}

/** Applies one profile's curve to the view's target. */
@Composable
private fun ProfileButton(
    s: AnalysisState, view: MoonFilterView, profile: ConsistencyResult.Profile
) {
    // `targetName!!` is read only at click time, so a view without a target name renders fine but
    // throws when pressed.
    FilledTonalButton(onClick = { s.setTargetPosition(view.targetName!!, profile.curve) }) {
        Text(MoonTextFormatter.describeView(view))
    }
}

/** Moves the view's target according to one split. */
@Composable
private fun SplitButton(s: AnalysisState, view: MoonFilterView, split: MoonSplit) {
    // Same precondition as the profile button: the view needs a target name before this is
    // clicked.
    FilledTonalButton(onClick = { s.moveTargets(view.targetName!!, split) }) {
        Text(MoonTextFormatter.describeSplit(split))
    }
}

/**
 * A Moon section's texts, then either the age and separation efficiency charts or a note
 * that no measured sub was shot with the Moon up.
 */
@Composable
private fun MoonSectionDetails(section: MoonSection, color: Color, view: MoonFilterView) {
    Text(MoonTextFormatter.describeSection(section), style = MaterialTheme.typography.bodySmall)
    Text(MoonTextFormatter.describeSeparationSummary(section), color = color,
        style = MaterialTheme.typography.bodySmall)
    // Each optional line is skipped when its formatter returns null.
    MoonTextFormatter.describePhase(section.phase)?.let {
        Text(it, color = color, style = MaterialTheme.typography.bodySmall)
    }
    LogTextFormatter.describeLog(section.logEntry)?.let {
        Text(it, color = color, style = MaterialTheme.typography.bodySmall)
    }
    MoonTextFormatter.describeTiming(section, view.zone)?.let {
        Text(it, color = color, style = MaterialTheme.typography.bodySmall)
    }
    // The note appears only when there are no Moon-up subs and no fit; either one alone is enough
    // to draw the charts.
    if (section.moonUpSubs.isEmpty() && section.stats.fit == null) {
        Text("No measured sub was shot with the Moon up.", color = color,
            style = MaterialTheme.typography.bodySmall)
    } else {
        // The same section is charted twice, ordered by Moon age and then by separation.
        MoonEfficiencyChart(view, section, SlotSortMode.AGE, view.zone, Modifier.fillMaxWidth())
        MoonEfficiencyChart(view, section, SlotSortMode.SEPARATION, view.zone, Modifier.fillMaxWidth())
    }
}

/** The Forecast page: each night's forecast cloud against the measured cloud, and the sources' record. */
@Composable
private fun ForecastPage(state: AnalysisState) {
    val c = state.controller
    val snap = c.output
    if (snap == null) {
        Text("Press Analyze at the top of the page first.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    val secondary = MaterialTheme.colorScheme.secondary
    snap.forecastHistory?.let { NightSummaryText.describeHistoryIssues(it) }?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    val nights = snap.forecastsByDate.values.mapNotNull { it.forecast }
    val sources = ForecastAnalyzer.aggregateByLocation(nights)
    if (sources.isNotEmpty()) {
        AnalysisScreenComposables.forecastSourceContent()
        for (source in sources) Text(NightSummaryText.describeSummary(source), style = MaterialTheme.typography.bodySmall)
    }
    // One collapsible section per night; only the first starts expanded.
    nights.forEachIndexed { i, n ->
        renderAnalysisSection(c, NightTitles.format(n.night), i == 0) {
            ForecastPageItems(n, null, secondary)
        }
    }
}

/** A night's forecast summary, notes and seeing, plus its cloud chart when it has blocks. */
@Composable
private fun ForecastPageItems(
    forecast: NightForecast,
    listsByNight: Map<LocalDate, List<BlockSubs>>?,
    color: Color
) {
    // The summary and seeing lines keep the default color, while the notes use the passed color.
    Text(NightSummaryText.explainNight(forecast), style = MaterialTheme.typography.bodySmall)
    NightSummaryText.collectNotes(forecast)
        .forEach { Text(it, color = color, style = MaterialTheme.typography.bodySmall) }
    NightSummaryText.describeSeeing(forecast)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // A night without blocks gets no chart; a null map or a missing night passes null lists to the
    // chart.
    if (forecast.blocks.isNotEmpty()) {
        ForecastCloudChart(
            forecast, listsByNight?.get(forecast.night),
            Modifier.fillMaxWidth())
    }
}
