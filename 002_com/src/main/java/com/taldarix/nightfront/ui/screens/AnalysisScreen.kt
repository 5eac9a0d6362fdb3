/*
 * Draws the analysis screen in Compose: the log-folder and night-selection controls, a segmented
 * tab row, and a scrolling column that holds whichever of eight pages the ScreenState's lastNight
 * value selects. Each page reads the AnalysisState's snapshot or its AnalysisController's phase
 * and output. Several pages show one status line and return early until an analysis has finished.
 * Summaries, plans and the Moon analysis sit in remember blocks keyed on their inputs, so a
 * recomposition reruns them only when a key changes. Buttons and number fields write back through
 * AnalysisState helpers and the controller, and switching pages is done by assigning
 * ScreenState.lastNight.
 */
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
import com.taldarix.nightfront.ninalog.NightReportBuilder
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
import com.taldarix.nightfront.ui.components.rememberOverheadInsights
import java.time.ZoneId
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.ninalog.SiteGroupPlanner
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.components.BlurCommitNumberField
import com.taldarix.nightfront.ui.components.renderAnalysisSection
import com.taldarix.nightfront.ui.horizonAltitude
import com.taldarix.nightfront.ui.toNinaEntries
import com.taldarix.nightfront.ninalog.AutofocusPresenter
import com.taldarix.nightfront.ninalog.FilterOffsetsReporter
import com.taldarix.nightfront.ui.NightTitles
import com.taldarix.nightfront.ui.Tab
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
import com.taldarix.nightfront.app.MoonProfileConfig
import com.taldarix.nightfront.app.MoonProfileResolver
import com.taldarix.nightfront.ninalog.MoonEfficiencyAnalyzer
import com.taldarix.nightfront.ninalog.PlotKind
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.ConsistencyResult
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonTableBuild
import androidx.compose.material3.FilledTonalButton
import com.taldarix.nightfront.ui.components.SlotSortMode
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.MoonTableKey
import com.taldarix.nightfront.ui.MoonTableState
import com.taldarix.nightfront.ui.components.MoonEfficiencyChart
import com.taldarix.nightfront.ui.components.MoonProfileChart
import com.taldarix.nightfront.ui.components.MoonTableGrid
import com.taldarix.nightfront.ui.efficiencyModel
import com.taldarix.nightfront.ui.filterThresholds
import com.taldarix.nightfront.ui.isTableInForce
import com.taldarix.nightfront.ui.keptProfiles
import com.taldarix.nightfront.ui.addMoonProfile
import com.taldarix.nightfront.ui.applyMoonCurve
import com.taldarix.nightfront.ui.applyMoonTable
import com.taldarix.nightfront.ui.moonTableConfig
import com.taldarix.nightfront.ui.profileNamed
import com.taldarix.nightfront.ui.moonTablesSummary
import com.taldarix.nightfront.ui.removeMoonTables
import com.taldarix.nightfront.ui.setProfileThreshold
import kotlin.math.roundToInt
import com.taldarix.nightfront.ui.tableContext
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
import com.taldarix.nightfront.ui.GuideRmsAxis
import com.taldarix.nightfront.ui.PlotMetric
import com.taldarix.nightfront.ui.RunState
import com.taldarix.nightfront.ui.applyDevice
import com.taldarix.nightfront.ui.openOverheadSettings
import com.taldarix.nightfront.ui.components.AnalysisDetailSections
import com.taldarix.nightfront.ui.components.ChangePointsSection
import com.taldarix.nightfront.ui.components.GuideRmsChart
import com.taldarix.nightfront.ui.components.PredictionErrorSection
import com.taldarix.nightfront.ui.components.RecencySection
import com.taldarix.nightfront.ui.components.SubGuidingChart
import com.taldarix.nightfront.ui.components.diagnosticsReport
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import com.taldarix.nightfront.ninalog.AltitudeFilter
import com.taldarix.nightfront.ninalog.AltitudeSiteGroup
import com.taldarix.nightfront.ninalog.ConsistencyResult2
import com.taldarix.nightfront.ui.ChartMetric
import com.taldarix.nightfront.ui.components.AltitudeEfficiencyChart
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ninalog.NightForecast
import com.taldarix.nightfront.ui.NightSummaryText
import com.taldarix.nightfront.ninalog.ForecastAnalyzer
import com.taldarix.nightfront.ninalog.BlockSubs
import java.time.LocalDate
import com.taldarix.nightfront.ui.components.ForecastCloudChart

/** Clock time format (hours and minutes). */
private val dateFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Entry composable for the screen. The controls stay at the top, and only the page area below them
 * scrolls. The page shown follows screen.lastNight, so any code that assigns that property (the
 * tab row, or openReport from the Last night page) changes what this column shows on the next
 * recomposition.
 */
@Composable
fun AnalysisScreen(screen: ScreenState) {
    // Most pages take this AnalysisState. The Overheads and Autofocus pages take the whole screen
    // instead, because their headings navigate to the overhead settings through
    // openOverheadSettingsAction.
    val m = screen.model
    Column(Modifier.fillMaxSize()) {
        NinaLogsFolderControls(m)
        Spacer(Modifier.height(4.dp))
        NightSelectionControls(m)
        Spacer(Modifier.height(8.dp))
        // The tab row takes the current selection from screen.lastNight. A click goes through
        // selectView, which writes the new entry back. Labels come from each entry's label, and
        // tooltips from AnalysisViewHints.
        SegmentedTabRow(
            AnalysisView.entries,
            screen.lastNight,
            { selectView(screen, it) },
            { viewLabel(it) },
            tooltip = { viewDescription(it) },
        )
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives this column only the height left under the fixed controls, so it
        // scrolls instead of pushing the tabs off screen. The pages emit their Text and sections
        // straight into this column, so spacedBy puts 12 dp between every element a page emits.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Has one branch per AnalysisView entry shown here. A new entry needs its own branch
            // to get a page.
            when (screen.lastNight) {
                // The callback switches the selected view to Report, which lets the summary below
                // link straight to the report page.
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

/**
 * Builds the Last night page in four steps: a note when an open file's logs can't be read, a
 * one-line source summary after an analysis, a summary table from NightReportBuilder.summarize,
 * and then LastNightSummary, which gets the snapshot, the table, the analysis result and the
 * report callback.
 */
@Composable
private fun LastNightPage(
    state: AnalysisState,
    onSeeReport: () -> Unit,
) {
    val snapshot = state.snapshot
    // The note appears only while a file is set and its logs are unreadable. With no file open,
    // nothing is shown here.
    if (state.file != null && !snapshot.logsReadable) {
        // The sentence from noLogMessage for the snapshot's log location comes first, and the hint
        // about Choose files… is appended after it.
        val cap = NightLogLocator.noLogMessage(snapshot.logLocation)
        Text(
            text = "$cap Choose files… reads log files you pick.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    // The analysis result stays null until Analyze has run. It gates the summary line and the hint
    // below, and it is also passed to summarize and LastNightSummary.
    val folder = snapshot.analysisResult
    // The summary line is only shown once an analysis result exists.
    val folderSummary = NightReportBuilder.sourceDescription(
        snapshot.source,
        snapshot.nights.size,
        folder,
    )?.takeIf { folder != null }
    // sourceDescription may itself return null, so the line can be missing even after an analysis
    // has finished.
    if (folderSummary != null) {
        Text(
            text = folderSummary,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }

    // These locals act as keys for the remember below. shotScope is the last settings change and
    // report is the source; both are also passed to summarize, as are folder and equipment.
    // result, requestedSession, runningActivity and error are keys only, so a change in any of
    // them rebuilds the table without being read inside.
    val result = snapshot.currentNight
    val equipment = snapshot.includeAll
    val shotScope = snapshot.lastSettingsChange
    val requestedSession = snapshot.nightTotals
    val report = snapshot.source
    val runningActivity = snapshot.nightScope
    val error = snapshot.selectedNights
    // summarize reruns only when one of the eight keys changes. The block also reads
    // snapshot.lastNight and snapshot.targets, but these are not keys, so a change to either of
    // them alone reuses the table that was last built.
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
        // If the snapshot has no lastNight context, summarize receives an empty list of recent
        // rows.
        val recentRows = logContext?.nights ?: emptyList()
        NightReportBuilder.summarize(
            folder,
            recentRows,
            snapshot.targets,
            snapshot.lastSettingsChange,
            snapshot.source,
            equipment,
        )
    }
    // Before any analysis, when the table still holds a newest row or other rows, this line tells
    // the user that the figures below are stored totals.
    if (folder == null && (table.newest != null || table.others.isNotEmpty())) {
        Text(
            text = "Press Analyze for the per-target report; below, the stored totals.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    HorizontalDivider()
    // onSeeReport goes to the summary so that it can open the Report page.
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
    // Shows the Overheads page. Exactly one body is chosen by the data at hand: stored insights
    // when captured nights exist; otherwise the file-only breakdown from the current analysis
    // result; otherwise a prompt to pick log files. The page then shows the reductions list and a
    // collapsed evidence section.
    val analysis = tab.model
    val result = analysis.snapshot
    // Stored insights are computed only when captured nights exist. Otherwise recList stays null
    // and the later branches decide the body.
    val hasCapturedAny = result.hasCapturedNights
    val requestedSession = result.analysisResult
    val recList = if (hasCapturedAny)
        rememberOverheadInsights(analysis) else null
    // File overheads exist only after Analyze has produced a result. They feed the breakdown, the
    // reductions overview and the evidence section.
    val filtered = if (requestedSession == null)
        null else rememberFileOverheads(analysis, requestedSession)
    // remember(analysis) keeps one lambda per AnalysisState, so the tables get the same function
    // across recompositions. Each call passes the chosen setting to applyDevice.
    val applySetting = remember(analysis) {
        { setting: OverheadSetting -> applyDevice(analysis, setting) }
    }

    Text(
        text = "Overheads measured from NINA's logs, read on this computer. " +
            "Apply edits the open config; Save keeps it.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
    // The status message is optional and is shown only when the snapshot carries one.
    val sumText = result.statusMessage
    if (sumText != null) {
        Text(
            text = sumText,
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The heading's action opens the overhead settings through openOverheadSettingsAction.
    SectionHeading(
        title = "Setting recommendations",
        action = "Edit on System › Overheads ›",
        onAction = { openOverheadSettingsAction(tab) },
    )
    // The branches are tested in order. A ledger note replaces the whole table. Stored insights
    // without a note show the table. Captured nights without insights show the empty-store note.
    // With no captured nights, a non-null analysis shows the breakdown, and otherwise the prompt
    // appears. When captured nights exist, the file-only breakdown is never shown here.
    if (hasCapturedAny && recList?.ledgerNote != null) {
        Text(
            text = recList.ledgerNote,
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
            recList.recommendations,
            listOf(2.2f, 1.1f, 1.2f, 1.6f, 1.6f),
            applySetting,
            1.0f,
        )
        // An optional discard note is shown under the table, in the tertiary color.
        recList.discardNote?.let { posture ->
            Text(
                text = posture,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        // The caption is built from the night scope, the requested and selected night counts, and
        // whether any row is greyed. When caption returns null, no line is shown.
        val requestedSessions = result.requestedNights.size
        val selectedSessions = result.selectedNights.size
        val rows = recList.recommendations.rows
        // greyed is true as soon as at least one recommendation row has RowStyle.GREYED.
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
        // Nights have been captured, but no insights are available for them. The note's text
        // depends on the snapshot's library state.
        Text(
            text = LogMessages.emptyStoreNote(result.libraryState),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    } else if (filtered != null) {
        // With no stored nights, the figures come only from the files just analyzed. The
        // log-location message follows so the user can see where logs were looked for.
        Text(
            text = "From the analyzed log files only; nothing is stored.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        Text(
            text = NightLogLocator.noLogMessage(result.logLocation),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        // The breakdown gets the same apply callback that the stored-insights table uses.
        OverheadBreakdown(filtered, applySetting)
    } else {
        // This branch is reached when nothing is stored and no analysis has run, so only the
        // log-location message and a pointer to Choose files… appear.
        val capName = NightLogLocator.noLogMessage(result.logLocation)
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
    // The overview is rebuilt only when the file overheads change. Before Analyze, forOverheads is
    // called with null.
    val reductions = remember(filtered) { ReductionsOverview.forOverheads(filtered) }
    // The reductions card gets the snapshot, the overview and a callback that opens the overhead
    // settings.
    OverheadReductions(result, reductions) { openOverheadSettingsAction(tab) }
    // The analyzed-logs note appears only after an analysis. It uses the snapshot's night count,
    // the last settings change, and whether stored nights exist.
    if (requestedSession != null) {
        val sequenceCount = result.nights.size
        // The last settings change is placed in the system default time zone and formatted as
        // year-month-day hours:minutes. When no change is recorded, the value stays null and is
        // passed on as null.
        val lastConfigChangeDate = result.lastSettingsChange
            ?.let { lastChangeFormatter.format(it.atZone(ZoneId.systemDefault())) }
        val bgNote = LogMessages.analyzedLogsNote(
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
    // The evidence section starts collapsed (false). Its content lambda has a ColumnScope
    // receiver, which is passed on as this.
    renderAnalysisSection(
        result,
        "Supporting evidence · how the recommendations were reached",
        false,
    ) {
        // The content gets the file overheads, the controller, the stored-nights flag, the apply
        // callback, the stored insights and the state.
        overheadsPageContent(filtered, analysis.controller, hasCapturedAny, applySetting, recList, analysis, this)
    }
}

/**
 * Shows the Altitude page. It waits for a finished sub-record read, then builds a site-group plan
 * from the read records, the config's NINA entries, the efficiency threshold and the night logs'
 * sequence state. It shows notes and problems, and stops when no sub could be placed or measured.
 * Otherwise it offers a threshold field and one collapsible section per site and filter band.
 */
@Composable
private fun AltitudePage(state: AnalysisState) {
    val controller = state.controller
    // Every phase except DoneState writes one status line and yields null, and the ?: return then
    // ends the page. The DoneState phase itself becomes done.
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
    // The threshold is a whole percent. Dividing by 100.0 gives buildPlan a fraction, so 70
    // becomes 0.7.
    val threshold = state.altitudeThreshold
    // The sequence state is null until the controller has output. The unsafe note is then told
    // analyzed = false.
    val mapping = controller.output?.sequenceState
    val plan =
        remember(done, subs, threshold, mapping) {
            SiteGroupPlanner.buildPlan(done.read, subs, threshold / 100.0, mapping)
        }
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        "Moonless subs' efficiency against altitude, from every night's sub record; Apply edits the open config.",
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    // A search result from the controller, when present, is shown in the primary color.
    controller.searchText?.let { found ->
        Text(
            found,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Text(
        LogTextFormatter.describeSubRecord(done),
        color = secondary,
        style = MaterialTheme.typography.labelSmall,
    )
    // describeIssues may return null for the plan's counts. In that case no line is shown.
    LogTextFormatter.describeIssues(plan.counts)?.let { totals ->
        Text(
            totals,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    LogTextFormatter.describeUnsafeNote(
        plan.unsafeUnchecked,
        analyzed = mapping != null,
    )?.let { note ->
        Text(
            note,
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // Each problem from the read is listed in the error color.
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // When no sub could be placed, the page stops before the threshold field and the charts.
    if (plan.placed == 0) {
        Text(
            "No sub in the records could be placed on the sky.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Subs can be placed but not measured. The page stops here too, since the charts need measured
    // subs.
    if (plan.measured == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Counts commits, so the field can take the state's value again after each one.
    var submitted by remember { mutableStateOf(0) }
    // The raw text goes to updateAltitudeThreshold unparsed, so any parsing or rejection happens
    // there. Bumping submitted afterwards makes the field show canonicalValue again.
    BlurCommitNumberField(
        label = "Efficiency threshold %",
        canonicalValue = threshold.toString(),
        modifier = Modifier.width(200.dp),
        resetToken = submitted,
        supportingText = { Text("The efficiency every band above the suggested Min Altitude keeps") },
    ) { raw ->
        state.updateAltitudeThreshold(raw)
        submitted++
    }
    // siteIndex is kept so that only the first band of the first site starts expanded.
    plan.sites.forEachIndexed { siteIndex, group ->
        val siteName = LogTextFormatter.describeSite(group)
        // Listed sites ask horizonAltitude, by site name, for the suggested altitude and whether a
        // custom horizon applies. Unlisted sites get a null altitude and false.
        val (altitude, customHorizon) =
            if (group.listed) {
                state.horizonAltitude(group.site.name)
            } else {
                null to false
            }
        // Listed sites with a custom horizon, and unlisted sites, chart without Apply.
        val belowFloorOnly = group.listed && !customHorizon
        HorizontalDivider()
        Text(
            LogTextFormatter.describeAltitudeLabel(group),
            style = MaterialTheme.typography.labelMedium,
        )
        // The unlisted check comes first, because unlisted sites always carry customHorizon =
        // false and would otherwise fall into the last message.
        Text(
            when {
                !group.listed -> "Not one of this config's sites: charts only."
                customHorizon ->
                    "A custom horizon sets the floor here, not Min Altitude: no Apply."
                else -> "Nothing below the floor was measured, so a suggestion only raises it."
            },
            color = secondary,
            style = MaterialTheme.typography.labelSmall,
        )
        // Each filter band gets its own collapsible section. For example, the first band of the
        // second site starts collapsed, because siteIndex is 1.
        group.filters.forEachIndexed { filterIndex, band ->
            renderAnalysisSection(
                controller = controller,
                label = LogTextFormatter.describeAltitudeWithNight(group, band),
                expanded = siteIndex == 0 && filterIndex == 0,
            ) {
                // belowFloorOnly is passed as the row's canRaise flag. The site name is passed
                // too, because the raise button acts on it.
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
    // The page reads the AnalysisState and its controller through the tab.
    val state = tab.model
    val c = state.controller
    // The report is null until the controller has output. analysisReport then builds it from the
    // state and that output.
    val result = c.output?.let { o -> analysisReport(state, o) }
    val settings = analysisSettings(state)
    val filePath = state.file
    // With a file open, the name is the last path component of the filter-offsets path that
    // FilterOffsetsReporter derives from the file. With no file, it stays null.
    val fileName = filePath?.let { FilterOffsetsReporter.filterOffsetsPath(it.toPath()).fileName.toString() }
    // present reruns only when the report, the settings or the file name change.
    val view = remember(result, settings, fileName) { AutofocusPresenter.present(result, settings, fileName) }
    // Applying a setting from this page goes through applyDevice, as on the Overheads page.
    val open: (OverheadSetting) -> Unit = { setting -> applyDevice(state, setting) }
    // A page-level message stands in for the whole page.
    val seed = view.message
    if (seed != null) {
        Text(seed, style = MaterialTheme.typography.bodyMedium)
        return
    }
    // The controller's notice, if any, goes above the switches heading.
    c.notice?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
    SectionHeading(
        "Autofocus switches",
        action = "Edit on System \u203a Overheads \u203a",
        onAction = { openOverheadSettingsAction(tab) },
    )
    val accepted = view.summary
    if (accepted != null) Text(accepted, style = MaterialTheme.typography.bodyMedium)
    val sections = view.switches
    // The switches table needs both a switches view and at least one row. The four weights set the
    // relative widths of its columns.
    if (sections != null && sections.rows.isNotEmpty()) {
        OverheadSettingsTable(sections.table, listOf(1.6f, 1.4f, 2.0f, 1.6f), open, 1.0f)
        sections.caption?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    }
    SectionHeading("Filter offsets")
    // Each offset entry is drawn as a reduction card tied to the controller.
    for (e in view.offsets) renderReductionCard(c, e)
    // History notes, when present, are printed one line each.
    view.overheads?.notes?.let { history ->
        for (line in history) Text(line, style = MaterialTheme.typography.bodySmall)
    }
    view.footnote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary) }
    HorizontalDivider()
    // The evidence section starts collapsed. It is rendered from the page part of the presented
    // view.
    renderAnalysisSection(
        c,
        "Supporting evidence · runs by cause · the periodic interval per night · startup runs",
        false,
    ) {
        autofocusPageContent(view.page, open, this)
    }
}

/** The Guiding page — PHD2's guide RMS per night, then the guide log report. */
@Composable
private fun GuidingPage(state: AnalysisState) {
    // Shows the Guiding page. A chain of checks picks either one message or the data view. The
    // data view shows a note, then one section per night from the retention data, then
    // GuidingSubsSection, which compares guide RMS with the subs.
    val c = state.controller
    val snap = c.output
    val g = snap?.guidance
    val retention = snap?.retention
    // Checks run in order and the first match supplies the message. snap is tested before g, so
    // g.message is read only once guidance exists. A null message means there is data to show.
    when (val seed = when {
        snap == null -> "Press Analyze at the top of the page first."
        g == null -> "Choose PHD2's guide log folder above, then press Analyze."
        g.message != null -> g.message + "."
        retention != null && retention.nights.isNotEmpty() -> null
        else -> "No guiding frames in PHD2's logs for these nights."
    }) {
        // seed is null only when the fourth check matched. That means retention exists with at
        // least one night, and g is non-null because the second check failed. The !! on retention
        // and g rely on this.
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
                    // snap goes along so that guidingPageContent can look up the night's forecast
                    // conditions.
                    guidingPageContent(n, snap, this)
                }
            }
            // The subs comparison follows the nights, using the same controller and this guide
            // log.
            GuidingSubsSection(c, g!!)
        }
        else -> Text(seed, style = MaterialTheme.typography.bodyMedium)
    }
}

// Guiding-subs section of the analysis screen: shows the state of the analysis and, once it is done,
// its problems and each guided filter.
@Composable
private fun GuidingSubsSection(logs: AnalysisController, phd2: Phd2Log) {
    // Starts the section with a divider and a heading. The phase handling below matches the
    // Altitude and Moon pages, but ends with an explicit check for null.
    HorizontalDivider()
    Text("Guiding against the subs", style = MaterialTheme.typography.titleMedium)
    val phase = logs.phase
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
    if (done == null) {
        return
    }
    // groupResults reruns only when the finished read or the guide log changes.
    val report = remember(done, phd2) {
        QualityAnalysis.groupResults(done.read, phd2)
    }
    val accent = MaterialTheme.colorScheme.primary
    Text(
        "Each measured sub's guide RMS during its exposure against its star size; a ring is a rejected sub.",
        color = accent,
        style = MaterialTheme.typography.bodyMedium,
    )
    done.problems.forEach { problem ->
        Text(
            problem,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // When the records hold no sub for the nights read, the section stops before the coverage line
    // and the filters.
    if (report.sumSubs == 0) {
        Text(
            "The sub records hold no sub on the nights read.",
            style = MaterialTheme.typography.labelLarge,
        )
        return
    }
    // The coverage line is shown whenever at least one sub exists, even if none ends up charted.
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
    // Each filter gets a collapsible section, titled with its guiding line. Only index 0 starts
    // expanded.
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

/**
 * Shows the Moon page. Once the read has finished, MoonEfficiencyAnalyzer fits the measured subs
 * against a moonlit-sky model for each plot. For profile plots, moon tables are built in the
 * background through the controller's view builder. Each plot then lists notes, charts, tables
 * with Apply or Remove actions, suggestions, and one collapsible section per filter.
 */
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
    // The config's NINA entries are used here as the list of sites.
    val sites = state.toNinaEntries()
    // overall is the default threshold in whole percent. The Altitude page shares it.
    val overall = state.altitudeThreshold
    val kept = keptProfiles(state)
    val profileMinEl = state.minAltitudeDeg
    // The night logs' safety windows, as on the Altitude page; null until Analyze has read them.
    val windows = controller.output?.sequenceState
    // Only the number of targets is a key, so edits that keep the count the same do not refit the
    // model.
    val recordCount = state.targets.size
    // The model (each target filter's profile binding) is remembered only on the finished
    // structure, the target count and the kept profiles, so other state it reads refits nothing
    // until one of these three changes.
    val model = remember(structure, recordCount, kept) { efficiencyModel(state) }
    // Per-filter thresholds, in percent. A filter missing from this map falls back to overall in
    // the analyzer's lambda.
    val thresholds = filterThresholds(state)
    // Every input to the analysis is a key, so changing a site, a profile, the elevation floor,
    // the safety windows or any threshold reruns it. A filter with no threshold of its own uses
    // the default; with the default at 70 and no entry for a filter, that filter is judged at 70.
    val plan = remember(structure, sites, kept, profileMinEl, windows, overall, thresholds, model) {
        // The analyzer gets the read records, sites, kept profiles, elevation floor, model and
        // windows, plus a function from filter to threshold.
        MoonEfficiencyAnalyzer.analyze(
            structure.read,
            sites,
            kept,
            profileMinEl,
            model,
            windows,
            { filter -> thresholds[filter] ?: overall },
        )
    }
    val mutedColor = MaterialTheme.colorScheme.secondary
    Text(
        "Subs' efficiency under the Moon, fitted to a moonlit-sky model; Apply edits the open config.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    // The controller's notice, if any, is shown in the tertiary color.
    controller.notice?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    // This line describes the sub record, as on the Altitude page.
    Text(LogTextFormatter.describeSubRecord(structure), color = mutedColor, style = MaterialTheme.typography.bodySmall)
    LogTextFormatter.describeIssues(plan.counts)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    // The note is told whether night logs were analyzed. Without them the analysis runs with no
    // safety windows.
    MoonTextFormatter.describeSourceFlag(plan, windows != null)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    MoonTextFormatter.describeTargetsOutsideConfig(plan)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    for (warning in structure.problems) {
        Text(warning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // When no sub could be placed, the page stops before the threshold field and the plots.
    if (plan.placed == 0) {
        Text("No sub in the records could be placed on the sky.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    // When subs are placed but none is measured, the page stops here as well.
    if (plan.measured == 0) {
        Text(
            "No sub is measured yet: Processing's review measures them in PixInsight (Siril records none).",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // resetKey changes only when a commit is rejected, which sends the field back to the current
    // default.
    var resetKey by remember { mutableStateOf(0) }
    // The text is parsed before it is stored. For example, "65" parses, so the raw text goes to
    // updateAltitudeThreshold, while "6x" fails to parse and only bumps resetKey.
    BlurCommitNumberField(
        label = "Default threshold %",
        canonicalValue = overall.toString(),
        modifier = Modifier.width(200.dp),
        resetToken = resetKey,
        supportingText = { Text("The efficiency a profile with none of its own keeps; the Altitude chip's too") },
        onCommit = { text ->
            val percent = text.toIntOrNull()
            if (percent != null) state.updateAltitudeThreshold(text) else resetKey++
        },
    )
    Text(
        "Shading, curves and contour are the model; dots are measured subs.",
        color = mutedColor,
        style = MaterialTheme.typography.bodySmall,
    )
    // A table's site key is "home" with fewer than two sites, else the site's id; its floor is the
    // site's Min Altitude.
    val siteKeys = sites.associateWith { MoonProfileResolver.siteLabel(sites.size, it.id) }
    // A site's floor is the first value from horizonFor for its id.
    val floors = sites.associateWith { state.horizonFor(it.id).first }
    // The floor is converted to a Double and paired with the horizon profile that horizonFor
    // returns for the same site.
    val horizons = sites.associateWith { site ->
        val (floor, profile) = state.horizonFor(site.id)
        floor.toDouble() to profile
    }
    // The current time, in seconds since the epoch, is read on each recomposition and carried in
    // every table request below.
    val now = System.currentTimeMillis() / 1000
    // The builder for this finished read supplies the current table state and runs the builds.
    val builder = controller.viewFor(structure)
    // Each plot section gets a divider, a heading, a separation summary and a model-fit line.
    for (plot in plan.sections) {
        HorizontalDivider()
        Text(MoonTextFormatter.describeMoonHeading(plot), style = MaterialTheme.typography.titleSmall)
        Text(MoonTextFormatter.describeSeparationSummary(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        Text(MoonTextFormatter.describeModelFit(plot), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        // A threshold field is offered only for profile plots whose profile exists in the open
        // config.
        val profile = profileNamed(state, plot.name)?.takeIf { plot.kind == PlotKind.PROFILE }
        if (profile != null) {
            // The reset key is remembered per profile, so each profile's field resets on its own.
            var profileResetKey by remember(profile) { mutableStateOf(0) }
            // The field shows the profile's own threshold rounded to a whole percent, or the
            // default when it has none. For example, 62.6 shows as 63, and an unset threshold
            // shows overall.
            BlurCommitNumberField(
                label = "Efficiency threshold %",
                canonicalValue = (profile.efficiencyThresholdPct?.roundToInt() ?: overall).toString(),
                modifier = Modifier.width(200.dp),
                resetToken = profileResetKey,
                supportingText = { Text("The efficiency this profile's curve and table keep; until set, it uses the default") },
                onCommitEdited = { text, committed ->
                    if (committed) {
                        // Only committed edits are stored. Text that is not a number reaches
                        // setProfileThreshold as null. The key is then bumped so the field
                        // re-reads the profile.
                        state.setProfileThreshold(profile, text.toIntOrNull())
                        profileResetKey++
                    }
                },
                onCommit = {},
            )
        }
        // When the configured profile already has moon tables, their summary appears with a Remove
        // button.
        profileNamed(state, plot.name)?.let { configured ->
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
                    HoverTip("Remove this profile's moon tables, at every site: its filters then plan with Separation and Width everywhere.") {
                        RemoveMoonTablesButton(state, configured)
                    }
                }
            }
        }
        // The request bundles the plot, site keys, floors, the plot's threshold, horizons and the
        // current time. It also keys the build effect below.
        val request = MoonTableKey(plot, siteKeys, floors, plot.thresholdPct, horizons, now)
        // Profile plots ask the builder for their table state. Other kinds get Ready with no
        // tables, so nothing is built for them.
        val built = if (plot.kind == PlotKind.PROFILE) builder.tableStateOf(request) else MoonTableState.Ready(null)
        if (plot.kind == PlotKind.PROFILE) {
            // Builds the moon table again whenever the builder or its request changes.
            LaunchedEffect(builder, request) {
                // startBuild runs inside the effect, so the build is launched from a coroutine
                // rather than during composition.
                builder.startBuild(request)
            }
        }
        // While a build runs, only a progress line is shown. The tables stay empty until the state
        // becomes Ready.
        if (built is MoonTableState.Building) {
            Text("Building moon table\u2026", color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        (built as? MoonTableState.Failed)?.let {
            // A failed build shows its message, formatted, in the error color.
            Text(
                MoonTextFormatter.describeTableFailure(it.message),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // tableSet is null unless the state is Ready and carries tables.
        val ready = built as? MoonTableState.Ready
        val tableSet = ready?.tables
        if (tableSet != null) {
            // The table set can report that no filter's scale is known. In that case this note is
            // shown.
            if (tableSet.noQualifying) {
                Text(
                    "No moon table: no filter's scale is known yet.",
                    color = mutedColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Sites listed as short get a "no table" line each.
            for (site in tableSet.shortSites) {
                Text(MoonTextFormatter.describeNoTable(site), color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            // The note on unlisted subs is null when there are none.
            MoonTextFormatter.describeUnbuiltSites(tableSet.unlistedSubs)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
        }
        // With no table set, the list is empty and the loop below draws nothing.
        val tables = tableSet?.builds ?: emptyList()
        val context = tableContext(state, plot.name, tables)
        // With no table, profile and other plots still get a chart without a table.
        // Missing-profile plots get none.
        if (tables.isEmpty() && plot.kind != PlotKind.MISSING) {
            MoonProfileChart(plot, null, Modifier.fillMaxWidth())
        }
        for (table in tables) {
            // The usage verdict is looked up by the table's site key. When it is absent, any
            // failure recorded for that site is shown instead.
            val usage = ready?.verdicts?.get(table.siteKey)
            if (usage != null) {
                HoverTip("Dark moon-up time a target at the floor can use: the share each rule allows") {
                    Text(MoonTextFormatter.describeDarkHours(table, usage), color = mutedColor, style = MaterialTheme.typography.bodySmall)
                }
                Text(MoonTextFormatter.describeHoursComparison(plot, usage), style = MaterialTheme.typography.bodyMedium)
                Text(MoonTextFormatter.describeComparison(usage.comparison), style = MaterialTheme.typography.bodyMedium)
            } else {
                ready?.verdictFailures?.get(table.siteKey)?.let {
                    Text(
                        MoonTextFormatter.describeHoursUnavailable(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // After the dark-hours lines, the chart and a grid description are drawn for the
            // table.
            MoonProfileChart(plot, table, Modifier.fillMaxWidth())
            Text(MoonTextFormatter.describeTableGrid(table), style = MaterialTheme.typography.bodySmall)
            // The table as it stands in the open config is compared with the built one, and each
            // mismatch line is shown.
            val config = moonTableConfig(state, plot.name, table)
            for (line in MoonTextFormatter.findTableMismatches(config, table)) {
                Text(line, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            MoonTextFormatter.describeRecordCount(config, table)?.let {
                Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(MoonTextFormatter.describeTableSource(table), style = MaterialTheme.typography.bodyMedium)
                // A table already in force shows an italic note instead of the Apply button.
                if (isTableInForce(state, plot.name, table)) {
                    Text(
                        "This table is in force.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                    )
                } else {
                    // The tooltip describes what Apply would write, given the profile context.
                    HoverTip(MoonTextFormatter.describeWrittenTable(table, null, context)) {
                        ApplyMoonTableButton(state, plot, table)
                    }
                }
            }
            // The grid's section is keyed by the pair of plot name and site key and starts
            // collapsed, so each site's grid opens on its own.
            CollapsibleSection(controller, plot.name to table.siteKey, false, MoonTextFormatter.describeTableAtSite(table)) {
                MoonTableGrid(table, Modifier.fillMaxWidth())
            }
        }
        // A profile that the subs' bindings name but the open config lacks.
        val absent = plot.name?.takeIf { plot.kind == PlotKind.MISSING }
        // For a profile the config lacks, a row names it and, when a curve exists, offers to add
        // it.
        absent?.let { name ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("No profile is named $name in the open config.", style = MaterialTheme.typography.bodyMedium)
                // The add button needs a suggested curve, so it appears only with one.
                plot.curve?.let { curve ->
                    HoverTip("Add this profile to the open config and bind these filters' rows that have none. Save keeps it") {
                        AddProfileButton(state, name, plot, curve)
                    }
                }
            }
        }
        // The threshold row appears only for profile plots with a configured profile. The Set
        // button stores the plot's judged threshold.
        profileNamed(state, plot.name)?.takeIf { plot.kind == PlotKind.PROFILE }?.let { present ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(MoonTextFormatter.describeCurveScope(plot.name, context), style = MaterialTheme.typography.bodyMedium)
                HoverTip("Set this in the open config; every filter bound to it moves. Save keeps it") {
                    SetThresholdButton(state, plot, present)
                }
            }
        }
        // The filter-difference and unreachable notes are each shown only when their formatter
        // returns text.
        MoonTextFormatter.describeFilterDifferences(plot)?.let {
            Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        MoonTextFormatter.describeUnreachable(plot)?.let {
            Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        // The filter-scope note is always shown. An apply button joins it only for Profile or
        // NewProfile suggestions.
        MoonTextFormatter.describeFilterScope(plot).let { note ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(note, color = mutedColor, style = MaterialTheme.typography.bodySmall)
                plot.suggestion.takeIf { it is ConsistencyResult.Profile || it is ConsistencyResult.NewProfile }?.let { suggestion ->
                    HoverTip(MoonTextFormatter.describeCurveScope(plot.name, context)) {
                        ApplySuggestionButton(state, plot, suggestion)
                    }
                }
            }
        }
        // Each filter gets its own section, collapsed by default and keyed by plot and filter.
        for (depth in plot.filters) {
            // Each filter's rows are drawn inside a section keyed by the pair of plot name and
            // filter.
            CollapsibleSection(controller, plot.name to depth.filter, false, MoonTextFormatter.describeMoonTarget(plot, depth)) {
                SubDepthRows(depth, mutedColor, plot)
            }
        }
    }
}

/** Removes every moon table of the profile, at every site. */
@Composable
private fun RemoveMoonTablesButton(state: AnalysisState, profile: MoonProfileConfig) {
    // A single click removes the profile's moon tables through the state.
    TextButton(onClick = { state.removeMoonTables(profile) }) { Text("Remove tables") }
}

/** Writes the built table into the plot's profile for the table's site. */
@Composable
private fun ApplyMoonTableButton(state: AnalysisState, plot: MoonSection, table: MoonTableBuild) {
    // Passes the plot's profile name and the built table to applyMoonTable.
    TextButton(onClick = { state.applyMoonTable(plot.name!!, table) }) { Text("Apply") }
}

/** Adds the missing profile at the suggested curve. */
@Composable
private fun AddProfileButton(state: AnalysisState, name: String, plot: MoonSection, curve: MoonCurve) {
    // The new profile is bound to the filter names of every filter view in the plot, with the
    // suggested curve.
    TextButton(onClick = { state.addMoonProfile(name, plot.filters.map { it.filter }, curve) }) { Text("Add profile") }
}

/** Stores the threshold the plot is judged at as the profile's own. */
@Composable
private fun SetThresholdButton(state: AnalysisState, plot: MoonSection, profile: MoonProfileConfig) {
    // The label shows the stored value. For example, a plot judged at 70 reads "Set 70%".
    TextButton(onClick = { state.setProfileThreshold(profile, plot.thresholdPct) }) { Text("Set ${plot.thresholdPct}%") }
}

/** Applies the suggested curve to the profile, or creates the new profile it suggests. */
@Composable
private fun ApplySuggestionButton(state: AnalysisState, plot: MoonSection, suggestion: ConsistencyResult) {
    // A Profile suggestion applies its curve to the plot's named profile. A NewProfile suggestion
    // adds a profile named by MoonModel.profileNameFor from its filters. Any other result does
    // nothing, and the page shows this button only for those two.
    FilledTonalButton(onClick = {
        when (suggestion) {
            is ConsistencyResult.Profile -> state.applyMoonCurve(plot.name!!, suggestion.curve)
            is ConsistencyResult.NewProfile ->
                state.addMoonProfile(MoonModel.profileNameFor(suggestion.filters), suggestion.filters, suggestion.curve)
            else -> {}
        }
    }) {
        // The button text comes from the plot.
        Text(MoonTextFormatter.describeApplyAction(plot))
    }
}

/** One filter's fit and sub counts, then its measured subs against the Moon's age. */
@Composable
private fun SubDepthRows(view: MoonFilterView, color: Color, plot: MoonSection) {
    // Shows the filter fit first, then sub counts and the fit detail in the muted color.
    Text(MoonTextFormatter.describeFilterFit(view), style = MaterialTheme.typography.bodySmall)
    Text(MoonTextFormatter.describeSubCounts(view), color = color, style = MaterialTheme.typography.bodySmall)
    Text(MoonTextFormatter.describeFit(view), color = color, style = MaterialTheme.typography.bodySmall)
    // The corroboration line appears only when describeMetricComparison returns text.
    MoonTextFormatter.describeMetricComparison(view.corroboration)?.let {
        Text(it, color = color, style = MaterialTheme.typography.bodySmall)
    }
    // The chart orders the subs by Moon age and marks the plot's threshold.
    MoonEfficiencyChart(plot, view, SlotSortMode.AGE, plot.thresholdPct, Modifier.fillMaxWidth())
}

/**
 * Shows the diagnostics report when output exists. Otherwise it shows a heading and a hint. The
 * crash-log note appears in either case.
 */
@Composable
private fun reportPage(m1: AnalysisState) {
    // The diagnostics report, or a hint while there is no analysis output yet.
    val bq1 = m1.controller

    // With output present, the whole diagnostics report replaces the heading and hint.
    val cb1: LogSnapshot? = bq1.output
    if (cb1 != null) {
        diagnosticsReport(cb1)
    } else {
        Text("Report for NightFront support", style = MaterialTheme.typography.titleSmall)
        // When the run state is ReadyState, the hint says the logs are being read. In any other
        // state, it asks for Analyze.
        val s = if (bq1.state is RunState.ReadyState) "Reading the logs… the report appears here when done." else "Press Analyze at the top of the page first."
        Text(s, style = MaterialTheme.typography.bodyMedium)
    }

    HorizontalDivider()

    // NightFront's own crash log.
    Text("Crashes in NightFront itself", style = MaterialTheme.typography.titleSmall)
    // The note includes the ErrorLog path as a string.
    val s = LogMessages.crashLogNote(ErrorLog.logPath.toString())
    val ac1 = MaterialTheme.typography.bodySmall
    Text(s, color = MaterialTheme.colorScheme.secondary, style = ac1)
}

/**
 * The selected page is stored in ScreenState.lastNight. Writing it here makes AnalysisScreen show
 * the new page on the next recomposition.
 */
private fun selectView(dv1: ScreenState, f1: AnalysisView) {
    dv1.lastNight = f1
}

private fun viewLabel(f1: AnalysisView): String {
    return f1.label
}

/**
 * Tooltip text for a tab, taken from AnalysisViewHints.
 */
private fun viewDescription(f1: AnalysisView): String {
    return AnalysisViewHints.analysisViewDescription(f1)
}

/**
 * Jumps to the Report page by writing Report into the same property that the tab row uses.
 */
private fun openReport(dv1: ScreenState) {
    dv1.lastNight = AnalysisView.Report
}

/**
 * Delegates to openOverheadSettings with the same screen state.
 */
private fun openOverheadSettingsAction(dv1: ScreenState) {
    openOverheadSettings(dv1)
}

/**
 * Evidence for the Overheads page. File overheads show the detail sections, with the stored flag
 * and the apply callback; otherwise a hint is shown. Stored insights add the prediction-error,
 * recency and change-point sections whether or not file overheads exist.
 */
@Composable
private fun overheadsPageContent(
    x: OverheadDialogModel?,
    bq1: AnalysisController,
    z: Boolean,
    function: (OverheadSetting) -> Unit,
    dc1: OverheadInsightsView?,
    m1: AnalysisState,
    p1: ColumnScope
) {
    if (x != null) {
        AnalysisDetailSections(bq1, x, z, function)
    } else {
        Text("Press Analyze above for slew detail and time between frames; autofocus cadence is on Autofocus.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall)
    }
    if (dc1 != null) {
        PredictionErrorSection(bq1, dc1)
        RecencySection(bq1, dc1)
        ChangePointsSection(m1, dc1)
    }
}

/**
 * Evidence for the Autofocus page. With autofocus data, it shows the summary lines, an optional
 * startup-run line and a six-column table, then returns so the hint is skipped. Without data, it
 * shows only the hint.
 */
@Composable
private fun autofocusPageContent(
    p1: AutofocusPageView,
    function: (OverheadSetting) -> Unit,
    p2: ColumnScope
) {
    val r1 = p1.autofocus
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
        OverheadSettingsTable(
            t, listOf(1.3f, 1.0f, 1.0f, 1.6f, 1.0f, 1.2f), function
        )
        return
    }
    Text("Press Analyze above for runs by cause and the interval per night.",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall)

}

/**
 * One night's guiding section: an optional RMS summary, one line per target in the night's unit,
 * notes, then a time chart and an altitude chart. cb1 comes from GuidingPage's data branch, where
 * the snapshot is non-null, and the time chart relies on that.
 */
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
    // Each note from buildNotes gets its own line in the secondary color.
    for (s in GuidingChartFormatter.buildNotes(ao1)) {
        val l = MaterialTheme.typography.bodySmall
        Text(s, color = MaterialTheme.colorScheme.secondary, style = l)
    }
    // The night's recorded conditions go with the time axis only.
    GuideRmsChart(
        ao1, GuideRmsAxis.TIME, Modifier.fillMaxWidth(),
        cb1!!.forecastsByDate[ao1.night]?.usableConditions()?.samples ?: emptyList()
    )
    // The altitude chart is drawn without condition samples.
    GuideRmsChart(ao1, GuideRmsAxis.ALTITUDE, Modifier.fillMaxWidth())

}

/**
 * One filter's part of the subs comparison: frame counts, an optional left-out summary in the
 * given accent color, an optional RMS summary, then the two charts.
 */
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
    val s: String? = ReportFormatter.leftOutSummary(o)
    if (s != null) {
        Text(
            s,
            color = l1,
            style = MaterialTheme.typography.bodySmall
        )
    }
    val s1: String? = ReportFormatter.rmsSummary(o)
    if (s1 != null) {
        Text(s1, style = MaterialTheme.typography.bodyMedium)
    }

    // The same filter is charted twice, once against FWHM and once against eccentricity.
    SubGuidingChart(o, PlotMetric.FWHM, Modifier.fillMaxWidth())
    SubGuidingChart(o, PlotMetric.ECCENTRICITY, Modifier.fillMaxWidth())
}

// ---------------------------------------------------------------------------
// The altitude page: one curve's details, verdict and charts.
// ---------------------------------------------------------------------------

@Composable
private fun ColumnScope.AltitudePanelRow(
    curve: AltitudeFilter,
    minAltitude: Int,
    suggestedAltitude: Double?,
    canRaise: Boolean,
    mutedColor: Color,
    controller: AnalysisController,
    group: AltitudeSiteGroup,
    siteName: String,
) {
    // One filter band on the Altitude page: totals and notes, a verdict line with an optional
    // raise button, a binning note, then efficiency and FWHM charts against altitude.
    Text(LogTextFormatter.describeChartedTotals(curve), style = MaterialTheme.typography.bodySmall)
    LogTextFormatter.describeNoReference(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    LogTextFormatter.describeEfficiencyNote(curve, minAltitude)?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }

    // An unlisted site has no suggested altitude, so 0.0 is passed to classify in its place.
    val verdict = SiteGroupPlanner.classify(curve, suggestedAltitude ?: 0.0)
    // A raise is only offered where raising is allowed.
    val raise = (verdict as? ConsistencyResult2.Raise)?.takeIf { canRaise }

    // The suggestion row appears where raising is allowed, or where the verdict is Consistent. In
    // any other case no suggestion line is shown.
    if (canRaise || verdict is ConsistencyResult2.Consistent) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                LogTextFormatter.describeSuggestion(verdict, suggestedAltitude ?: 0.0),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Apply raises the site's Min Altitude through the controller, to the degree the Raise
            // verdict carries.
            raise?.let { step ->
                HoverTip("Raise Min Altitude at this site in the open config; Save keeps it") {
                    TextButton(
                        onClick = { controller.raiseMinAltitude(siteName, step.toDeg) },
                    ) {
                        Text(LogTextFormatter.describeApplyAltitude(step.toDeg))
                    }
                }
            }
        }
    }

    LogTextFormatter.describeFwhmBinning(curve)?.let {
        Text(it, color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }

    // The suggested altitude is drawn only where raising is allowed. The raise target marks the
    // efficiency chart only.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.EFFICIENCY,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        raise?.toDeg,
        Modifier.fillMaxWidth(),
    )
    // The FWHM chart gets the same floor and suggestion but no raise target.
    AltitudeEfficiencyChart(
        curve,
        ChartMetric.FWHM,
        minAltitude,
        if (canRaise) suggestedAltitude else null,
        null,
        Modifier.fillMaxWidth(),
    )
}

/** The Forecast page: each night's forecast cloud against the measured cloud, and the sources' record. */
@Composable
private fun ForecastPage(state: AnalysisState) {
    // Shows the Forecast page. Without output, it shows one prompt. Otherwise it shows any history
    // issues, one summary line per forecast source, and a collapsible section for each night that
    // has a forecast.
    val c = state.controller
    val snap = c.output
    if (snap == null) {
        Text("Press Analyze at the top of the page first.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    val secondary = MaterialTheme.colorScheme.secondary
    // History issues appear only when a forecast history exists and the formatter returns text.
    snap.forecastHistory?.let { NightSummaryText.describeHistoryIssues(it) }?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }
    // Dates without a forecast are skipped. The nights follow the map's iteration order.
    val nights = snap.forecastsByDate.values.mapNotNull { it.forecast }
    val sources = ForecastAnalyzer.aggregateByLocation(nights)
    if (sources.isNotEmpty()) {
        // The intro from AnalysisScreenComposables is emitted once, before the per-source lines,
        // and only when at least one source exists.
        AnalysisScreenComposables.forecastSourceContent()
        for (source in sources) Text(NightSummaryText.describeSummary(source), style = MaterialTheme.typography.bodySmall)
    }
    // One collapsible section per night; only the first starts expanded.
    nights.forEachIndexed { i, n ->
        renderAnalysisSection(c, NightTitles.format(n.night), i == 0) {
            // Lists by night are passed as null, so each chart gets null for its night's subs.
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
    // One night's explanation and notes, and seeing when known. The cloud chart is drawn only when
    // the forecast has blocks.
    Text(NightSummaryText.explainNight(forecast), style = MaterialTheme.typography.bodySmall)
    NightSummaryText.collectNotes(forecast)
        .forEach { Text(it, color = color, style = MaterialTheme.typography.bodySmall) }
    NightSummaryText.describeSeeing(forecast)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (forecast.blocks.isNotEmpty()) {
        ForecastCloudChart(
            forecast, listsByNight?.get(forecast.night),
            Modifier.fillMaxWidth())
    }
}

