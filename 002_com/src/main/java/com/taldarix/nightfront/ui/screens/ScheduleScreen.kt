/*
 * Lays out the nightly plan screen as one scrolling column: a row with the caller's plan controls,
 * the optimizer run button and the sequence export button, then status lines, then the plan's
 * summary table and Gantt chart. Both buttons read state.optimizerRunning, so a run in progress
 * blocks a new run and any export. The table and chart appear only once the plan has both a loaded
 * session and a schedule.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.scheduler.buildRows
import com.taldarix.nightfront.scheduler.completionRatio
import com.taldarix.nightfront.scheduler.summarize
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.chooseFolder
import com.taldarix.nightfront.ui.components.GanttChart
import com.taldarix.nightfront.ui.components.SummaryTable
import com.taldarix.nightfront.ui.sky.ReservationActions

/**
 * The nightly plan: the Plan/Editor switch, the optimizer run ("▶ GA"), the export of the chosen
 * schedule as NINA sequences, and the plan's summary table and Gantt chart.
 */
@Composable
fun ScheduleScreen(state: AnalysisState, planControls: @Composable () -> Unit, frameEntries: ReservationActions? = null) {
    val plan = state.nightly
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            planControls()
            // Disabled while the optimizer runs, so clicking cannot start a second run on top of
            // the first.
            Button(onClick = { plan.run() }, enabled = !state.optimizerRunning) { Text("▶ GA") }
            // The folder picker opens at the loaded file's parent folder, or with no starting
            // folder when no file is set. The chosen folder goes to plan.export.
            OutlinedButton(
                onClick = { chooseFolder("Export Sequence", state.file?.parentFile) { plan.export(it) } },
                enabled = plan.schedule != null && !state.optimizerRunning,
            ) { Text("Export Sequence…") }
        }
        if (state.optimizerRunning) {
            Text("Planning…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        plan.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // A failed export shows its summary in the error colour, and each warning gets its own
        // line in the tertiary colour.
        plan.exportSummary?.let { summary ->
            Text(
                summary.summary,
                color = if (summary.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            summary.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
        }
        val loaded = plan.loaded
        val schedule = plan.schedule
        // Stops the column here unless both the loaded session and the schedule exist.
        if (loaded == null || schedule == null) {
            Text("No plan yet; press ▶ GA.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        val session = loaded.session
        // The rows are cached against the schedule alone, so a change in scoring by itself keeps
        // the old rows.
        val rows = remember(schedule) { buildRows(schedule, session, plan.result?.scoring) }
        // With no result yet, orEmpty passes an empty feasible-window value instead of null.
        val targets = remember(rows) { summarize(rows, schedule, session, plan.result?.feasibleWindowSec.orEmpty()) }
        SummaryTable(rows, targets, null, completionRatio(schedule), Modifier.fillMaxWidth(), plan.feasibility)
        // Targets locked in the session are drawn as switched off, and switching a filter off goes
        // back to state.switchFilterOff.
        GanttChart(
            schedule, session, Modifier.fillMaxWidth(), loaded.filterDefinitions,
            switchedOff = session.lockedTargetIds, onSwitchFilterOff = { state.switchFilterOff(it) },
        )
    }
}
