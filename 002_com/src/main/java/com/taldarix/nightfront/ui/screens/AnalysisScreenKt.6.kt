package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.ninalog.ConsistencyResult
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSplit
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.NightForecast
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.NightSummaryText
import com.taldarix.nightfront.ui.components.ForecastCloudChart
import com.taldarix.nightfront.ui.components.MoonEfficiencyChart
import com.taldarix.nightfront.ui.components.SlotSortMode
import com.taldarix.nightfront.ui.components.buildTable
import com.taldarix.nightfront.ui.moveTargets
import com.taldarix.nightfront.ui.setTargetPosition
import com.taldarix.nightfront.ui.setTargetSettings
import java.time.format.DateTimeFormatter

/** Date formatter (yyyy-MM-dd), built once for the whole screen. */
private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/** A Moon table followed by its text caption. */
@Composable
private fun MoonSampleLabel(table: MoonTableBuild, color: Color) {
    buildTable(table, Modifier.fillMaxWidth())
    Text(MoonTextFormatter.describeTableGrid(table), color = color,
        style = MaterialTheme.typography.l)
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
    Text(MoonTextFormatter.describeSection(section), style = MaterialTheme.typography.l)
    Text(MoonTextFormatter.describeSeparationSummary(section), color = color,
        style = MaterialTheme.typography.l)
    // Each optional line is skipped when its formatter returns null.
    MoonTextFormatter.describePhase(section.phase)?.let {
        Text(it, color = color, style = MaterialTheme.typography.l)
    }
    LogTextFormatter.describeLog(section.logEntry)?.let {
        Text(it, color = color, style = MaterialTheme.typography.l)
    }
    MoonTextFormatter.describeTiming(section, view.zone)?.let {
        Text(it, color = color, style = MaterialTheme.typography.l)
    }
    // The note appears only when there are no Moon-up subs and no fit; either one alone is enough
    // to draw the charts.
    if (section.moonUpSubs.isEmpty() && section.stats.fit == null) {
        Text("No measured sub was shot with the Moon up.", color = color,
            style = MaterialTheme.typography.l)
    } else {
        // The same section is charted twice, ordered by Moon age and then by separation.
        MoonEfficiencyChart(view, section, SlotSortMode.AGE, view.zone, Modifier.fillMaxWidth())
        MoonEfficiencyChart(view, section, SlotSortMode.SEPARATION, view.zone, Modifier.fillMaxWidth())
    }
}

/** A night's forecast summary, notes and seeing, plus its cloud chart when it has blocks. */
@Composable
private fun ForecastPageItems(
    forecast: NightForecast,
    listsByNight: Map<String?, List<HourValue?>?>?,
    color: Color
) {
    // The summary and seeing lines keep the default color, while the notes use the passed color.
    Text(NightSummaryText.explainNight(forecast), style = MaterialTheme.typography.l)
    NightSummaryText.collectNotes(forecast)
        .forEach { Text(it, color = color, style = MaterialTheme.typography.l) }
    NightSummaryText.describeSeeing(forecast)?.let { Text(it, style = MaterialTheme.typography.l) }
    // A night without blocks gets no chart; a null map or a missing night passes null lists to the
    // chart.
    if (forecast.blocks.isNotEmpty()) {
        ForecastCloudChart(
            forecast, listsByNight?.get(forecast.night),
            Modifier.fillMaxWidth())
    }
}
