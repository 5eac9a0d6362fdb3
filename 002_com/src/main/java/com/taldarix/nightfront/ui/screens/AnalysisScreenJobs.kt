package com.taldarix.nightfront.ui.screens
// Pieces of AnalysisScreen.kt that nothing reaches (uncalled helpers and the older Moon scheduling
// buttons), moved here unchanged; bring one back into AnalysisScreen.kt when a caller reaches it.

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

private fun setSavedOverhead(m1: AnalysisState, v: OverheadSetting) {
    applyDevice(m1, v)
}

private fun openAutofocus(dv1: ScreenState) {
    dv1.lastNight = AnalysisView.Autofocus
}

private fun setSavedOverheadAlt(m1: AnalysisState, v: OverheadSetting) {
    applyDevice(m1, v)
}

private fun openOverheadSettingsAlt(dv1: ScreenState) {
    openOverheadSettings(dv1)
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
