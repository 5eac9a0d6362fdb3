/*
 * Builds the Analysis screen in Compose, which shows one analysis session under four tabs.
 * AnalysisScreen reads `tab.analysis` and `tab.timeRange`. The tab row writes `timeRange`, and a
 * `when` on that same field decides which private page is composed inside one shared scrolling
 * column. Each page reads the `AnalysisModel` session: the analyzed report, the sample store, the
 * analyzed files and the selected nights. From these it shows either kept measurements, results
 * from hand-picked files, or guidance text. Pages change tabs by assigning `timeRange`, send
 * config changes through `applyRecommendation`, and open the System screen through
 * `navigateToSystem`.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.ErrorLogs
import com.taldarix.nightfront.ninalog.ConfigChange
import com.taldarix.nightfront.ninalog.FilterOffsetsFile
import com.taldarix.nightfront.ninalog.LogLocator
import com.taldarix.nightfront.ninalog.NightReportBuilder
import com.taldarix.nightfront.ninalog.RecommendationStatus
import com.taldarix.nightfront.ninalog.ReportBuilder2
import com.taldarix.nightfront.ninalog.SampleCoverage
import com.taldarix.nightfront.ninalog.AnalysisModel
import com.taldarix.nightfront.mosaic.AnalysisStatus
import com.taldarix.nightfront.mosaic.AnalysisTab
import com.taldarix.nightfront.mosaic.AppState
import com.taldarix.nightfront.ui.SolverKind
import com.taldarix.nightfront.ui.applyRecommendation
import com.taldarix.nightfront.ui.components.AnalysisToolbar
import com.taldarix.nightfront.ui.components.AnalyzedRecommendations
import com.taldarix.nightfront.ui.components.DiagnosticsReport
import com.taldarix.nightfront.ui.components.ExtraPanel
import com.taldarix.nightfront.ui.components.FilterOffsetRow
import com.taldarix.nightfront.ui.components.InsightChangesSection
import com.taldarix.nightfront.ui.components.InsightNightsSection
import com.taldarix.nightfront.ui.components.InsightTimingsSection
import com.taldarix.nightfront.ui.components.OverheadEvidence
import com.taldarix.nightfront.ui.components.OverheadReductionTips
import com.taldarix.nightfront.ui.components.ProcessSummary
import com.taldarix.nightfront.ui.components.RecommendationGrid
import com.taldarix.nightfront.ui.components.SectionHeader
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import com.taldarix.nightfront.ui.components.VerticalScrollIndicator
import com.taldarix.nightfront.ui.components.rememberFilterOffsets
import com.taldarix.nightfront.ui.components.rememberOverheadAnalysis
import com.taldarix.nightfront.ui.components.rememberOverheadInsights
import com.taldarix.nightfront.ui.components.showLastNightNights
import com.taldarix.nightfront.ui.navigateToSystem
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The Analysis destination: four tabs over one analysis session, below the process summary,
 * the analysis toolbar and the tab row. The tab content scrolls on its own.
 */
@Composable
fun AnalysisScreen(tab: AppState) {
    // The analysis is fetched once here and handed to the summary, the toolbar and every page, so
    // all of them show the same session.
    val analysis = tab.analysis

    Column(modifier = Modifier.fillMaxWidth()) {
        ProcessSummary(analysis)

        Spacer(Modifier.height(4.dp))

        AnalysisToolbar(analysis)

        Spacer(Modifier.height(8.dp))

        // The tab row shows `timeRange`, and its `onSelect` writes the new tab straight back to
        // that field. The `when` below reads the same field, so the row and the visible page
        // cannot disagree.
        val selected = tab.timeRange
        SegmentedTabRow(
            tabs = AnalysisTab.entries,
            selected = selected,
            onSelect = { tab.timeRange = it },
            label = { it.label },
            description = { SolverKind.describe(it) },
        )

        Spacer(Modifier.height(12.dp))

        // A single scroll state serves all four pages. It is created in the same place whatever
        // tab is shown, so switching tabs does not reset the scroll offset.
        val scrollState = rememberScrollState()
        // `weight(1f)` gives this Box the height left over after the summary, toolbar, spacers and
        // tab row. Only the page content below scrolls, and the controls above stay fixed.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 12.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every `AnalysisTab` entry is matched here. LastNight gets a callback that jumps
                // to the Report tab, and the other pages get the whole `AppState` so they can
                // switch tabs or navigate themselves.
                when (tab.timeRange) {
                    AnalysisTab.LastNight -> LastNightPage(
                        state = analysis,
                        onSeeReport = { tab.timeRange = AnalysisTab.Report },
                    )
                    AnalysisTab.Overheads -> OverheadsPage(tab = tab)
                    AnalysisTab.Autofocus -> AutofocusPage(tab = tab)
                    AnalysisTab.Report -> ReportPage(state = analysis)
                }
            }
            // The indicator is composed after the Column in the same Box, so it draws on top of
            // the content. It reads the same scroll state as that Column.
            VerticalScrollIndicator(scrollState)
        }
    }
}

// ---- Last night -------------------------------------------------------------------------

@Composable
private fun LastNightPage(state: AnalysisModel, onSeeReport: () -> Unit) {
    val session = state.session
    // This hint appears only when a config file is open but the session reports it cannot analyze.
    // The text is the logs-folder sentence from `LogLocator` followed by a fixed pointer to Choose
    // files….
    if (state.file != null && !session.canAnalyze) {
        Text(
            text = LogLocator.logsFolderFor(session.logFolderPath) + " " +
                "Choose files… reads log files you pick.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val report = session.report
    // Only shown once there is an analyzed report to describe.
    NightReportBuilder.sourceLine(session.source, session.analyzedFiles.size, report)
        ?.takeIf { report != null }
        ?.let {
            // `sourceLine` is called even when there is no report. `takeIf` then throws its result
            // away, so nothing is shown in that case.
            Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
        }

    // The session values are copied into locals so they can serve as keys for the `remember`
    // below.
    val nightLog = session.nightLog
    val useStored = session.useStoredSamples
    val analyzedAt = session.analyzedAt
    val mtimes = session.analyzedMtimes
    val source = session.source
    val storeStatus = session.storeStatus
    val selectedNights = session.selectedNights
    // `buildLastNightResult` runs again only when one of the eight keys changes. Otherwise the
    // result from the previous composition is reused. When the session has no stored night log,
    // the builder gets an empty record list.
    val result = remember(report, analyzedAt, nightLog, mtimes, source, storeStatus, selectedNights, useStored) {
        NightReportBuilder.buildLastNightResult(
            report,
            session.storedNightLog?.records ?: emptyList(),
            session.nightKeys,
            session.analyzedAt,
            session.source,
            useStored,
        )
    }

    // The intro sentence appears only when nothing has been analyzed but the builder still has an
    // error or rows to show. For example, no report, no error and zero rows shows nothing here.
    if (report == null && (result.errorMessage != null || result.rows.isNotEmpty())) {
        Text(
            "Press Analyze for each selected night's report per target and filter. " +
                "Below: the totals the sample store keeps for them.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    HorizontalDivider()
    // The night list gets the session, the remembered result and the report. Its `onSeeReport`
    // switches to the Report tab.
    showLastNightNights(session, result, report, onSeeReport)
}

// ---- Overheads --------------------------------------------------------------------------

@Composable
private fun OverheadsPage(tab: AppState) {
    val analysis = tab.analysis
    val session = analysis.session
    // Whether a sample store exists decides which recommendation branch below is used. Insight
    // sections are built only when it does.
    val hasStore = session.hasSampleStore
    val report = session.report

    // Kept measurements come from the sample store; the analyzed report is read separately.
    val insights = if (hasStore) rememberOverheadInsights(analysis) else null
    // The overhead model exists only when a report exists, so it stays null until an analysis has
    // run.
    val overheadModel = report?.let { rememberOverheadAnalysis(analysis, it) }
    // This one apply callback is shared by the grid, the analyzed recommendations and the evidence
    // panel.
    val onApply: (ConfigChange) -> Unit = { applyRecommendation(analysis, it) }

    Text(
        "What NINA's logs say about this rig's overheads. Apply changes only the open config — " +
            "Save keeps it. The logs are read on this computer and nothing here is sent anywhere.",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )

    // A session error is shown in the error color above the recommendations when one is set.
    session.errorMessage?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The header's action calls `navigateToSystem` with the whole `AppState`.
    SectionHeader(
        title = "Setting recommendations",
        actionText = "Edit on System › Overheads ›",
        onAction = { navigateToSystem(tab) },
    )
    // Four cases are checked in order. A store with insights shows the kept-measurement grid. A
    // store without insights shows a nothing-stored message. No store but an analyzed report shows
    // `AnalyzedRecommendations`. Otherwise a guidance text is shown. When a store exists, the
    // analyzed report never fills this section, even if one is present.
    if (hasStore && insights != null) {
        Text(
            "From the measurements kept for this rig over the nights selected above, counting only " +
                "the stretch since the most recent change that could move each one. A setting too " +
                "thin to suggest is greyed and says why.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
        // The grid receives five weights and the shared apply callback.
        RecommendationGrid(insights.recommendations, listOf(2.2f, 1.1f, 1.2f, 1.6f, 1.6f), onApply, 1f)
        // The insights note is shown in the error color when it is non-null.
        insights.note?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // `anyGreyed` is true if at least one recommendation has GREYED status. It is passed to
        // `SampleCoverage.note` with the kept and selected night counts, for example 3 kept of 5
        // selected. When the note is null, nothing is shown.
        val anyGreyed = insights.recommendations.items.any { it.status == RecommendationStatus.GREYED }
        SampleCoverage.note(session.storeStatus, session.keptNights.size, session.selectedNights.size, anyGreyed)
            ?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
    } else if (hasStore) {
        // `describeState()` is inserted into the message, between the fixed opening and the Rescan
        // logs instruction.
        Text(
            "Nothing is stored yet. ${session.describeState()} Press Rescan logs above to read the night logs.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    } else if (overheadModel != null) {
        // This branch is reached only without a store, so the text says the measurements come from
        // the analyzed files alone.
        Text(
            "From the log files analyzed — not kept anywhere yet. ${LogLocator.logsFolderFor(session.logFolderPath)} " +
                "NightFront then keeps these measurements night after night.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
        AnalyzedRecommendations(overheadModel, onApply)
    } else {
        // This is the fallback when there is neither a store nor an analyzed report. It offers
        // both routes: the logs folder and hand-picked files.
        Text(
            "${LogLocator.logsFolderFor(session.logFolderPath)} NightFront then keeps the overhead " +
                "measurements night after night; or analyze hand-picked log files " +
                "(Choose files… above) to see them once.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    SectionHeader(
        title = "Ways to reduce overhead",
        subtitle = "changes you make in NINA; NightFront changes nothing there",
    )

    // The overview is rebuilt only when the overhead model changes. `buildOverview` is also called
    // with null when no report exists.
    val overview = remember(overheadModel) { ReportBuilder2.buildOverview(overheadModel) }
    // The trailing lambda switches this screen to the Autofocus tab.
    OverheadReductionTips(session, overview) { tab.timeRange = AnalysisTab.Autofocus }

    // The provenance line appears only after an analysis.
    if (report != null) {
        val at = session.analyzedAt
        val files = session.analyzedFiles.size
        // The file count picks singular or plural: 1 gives "1 log file" and 3 gives "3 log files".
        // The time is shown as HH:mm in the system default zone, for example 21:05, or just
        // "analyzed" when `analyzedAt` is null. With a store present, a suffix separates these
        // files from the kept measurements.
        Text(
            "From the $files log file${if (session.analyzedFiles.size == 1) "" else "s"} " +
                (if (at != null) "analyzed at ${timeFormatter.format(at.atZone(ZoneId.systemDefault()))}" else "analyzed") +
                if (hasStore) " — these describe those files alone, not the kept measurements above." else ".",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Evidence disclosure, collapsed by default.
    HorizontalDivider()
    ExtraPanel(session, "Supporting evidence · how the recommendations were reached", false) {
        // Without an overhead model, the panel shows a pointer to Analyze in place of the
        // evidence.
        if (overheadModel != null) {
            OverheadEvidence(session, overheadModel, hasStore, onApply)
        } else {
            Text(
                "Slew detail and where the time between frames goes come from an analysis: press Analyze " +
                    "at the top of the page. The autofocus cadence is on the Autofocus chip.",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The insight sections depend only on the store insights, so they can appear even when no
        // analysis has run.
        if (insights != null) {
            InsightTimingsSection(session, insights)
            InsightNightsSection(session, insights)
            InsightChangesSection(analysis, insights)
        }
    }
}

// ---- Autofocus --------------------------------------------------------------------------

@Composable
private fun AutofocusPage(tab: AppState) {
    val analysis = tab.analysis
    val session = analysis.session

    val report = session.report
    // These are the same report-derived model and apply path used on the Overheads page.
    val overheadModel = report?.let { rememberOverheadAnalysis(analysis, it) }
    val offsets = rememberFilterOffsets(analysis)
    // This is the open config's file name with its config extension removed by
    // `stripConfigExtension`. It is null when no file is open.
    val filterConfigName =
        analysis.file?.let { f -> FilterOffsetsFile.stripConfigExtension(f.toPath()).fileName.toString() }
    // The autofocus section is rebuilt only when the model, the offsets or the config name
    // changes.
    val group = remember(overheadModel, offsets, filterConfigName) {
        ReportBuilder2.buildAutofocusSection(overheadModel, offsets, filterConfigName)
    }
    val onApply: (ConfigChange) -> Unit = { applyRecommendation(analysis, it) }

    // A section that cannot be built shows only its message.
    group.errorMessage?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium)
        // The early `return` ends this composable. Only the section's message is composed, with no
        // session error, headers or evidence panel.
        return
    }

    // A session error is shown in the error color below the section message check, when one is
    // set.
    session.errorMessage?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    SectionHeader(
        title = "Autofocus switches",
        actionText = "Edit on System › Overheads ›",
        onAction = { navigateToSystem(tab) },
    )
    // The switches text and the grid are independent. The grid needs a section page with at least
    // one switch, but the text can appear without it.
    group.autofocusSwitchesText?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    group.sectionPage?.takeIf { it.switches.isNotEmpty() }?.let { section ->
        RecommendationGrid(section.switchRecommendations, listOf(1.6f, 1.4f, 2.0f, 1.6f), onApply, 1f)
        section.switchNote?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
        }
    }

    SectionHeader(title = "Filter offsets")
    // Each filter column gets one row. An empty column list leaves only the header.
    for (col in group.filterColumns) {
        FilterOffsetRow(session, col)
    }
    // The offset notes are shown one line each, and only when offsets and their notes are both
    // present.
    group.offsets?.notes?.let { notes ->
        for (line in notes) {
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The missing-configs note is shown when it is non-null.
    group.missingConfigsNote?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
    }

    // Diagnostics: AF runs by cause and the periodic-AF interval per night.
    HorizontalDivider()
    ExtraPanel(
        session,
        "Supporting evidence · runs by cause · the periodic interval per night · startup runs",
        false,
    ) {
        // The cause lines, the evidence note and the interval table all need the section page.
        // Without it, the panel shows a pointer to Analyze.
        val section = group.sectionPage
        if (section != null) {
            for (line in section.causeLines) {
                Text(line, style = MaterialTheme.typography.bodySmall)
            }
            group.evidenceNote?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
            }
            RecommendationGrid(section.intervalTable, listOf(1.3f, 1.0f, 1.0f, 1.6f, 1.0f, 1.2f), onApply)
        } else {
            Text(
                "Autofocus runs by cause and the periodic interval per night come from an analysis: " +
                    "press Analyze at the top of the page.",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// ---- Report -----------------------------------------------------------------------------

@Composable
private fun ReportPage(state: AnalysisModel) {
    val session = state.session
    val report = session.report
    // With a report present, only `DiagnosticsReport` is shown above the crash note. The heading
    // and status message appear only when there is no report.
    if (report != null) {
        DiagnosticsReport(report)
    } else {
        Text("Report for NightFront support", style = MaterialTheme.typography.titleSmall)
        Text(
            if (session.analysisState is AnalysisStatus.ErrorState)
                "Reading the logs… the report appears here when the analysis finishes."
            else
                "Press Analyze at the top of the page first.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // NightFront's own errors are not in NINA's logs; point at where they are written.
    HorizontalDivider()
    // The crash directory path comes from `ErrorLogs.crashDirectory()` and is placed straight into
    // the sentence. This note shows whether or not a report exists.
    Text("Crashes in NightFront itself", style = MaterialTheme.typography.titleSmall)
    Text(
        "A crash or a window that vanished is not in NINA's logs. NightFront writes its own " +
            "errors to ${ErrorLogs.crashDirectory()} — ask for that file first when reporting one.",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}

// ---- misc -------------------------------------------------------------------------------

private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
