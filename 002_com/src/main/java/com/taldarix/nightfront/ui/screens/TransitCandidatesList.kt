package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.TransitReservationPlanner
import com.taldarix.nightfront.transit.normalizeKey
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.PlanetWindow
import com.taldarix.nightfront.ui.ReservationPlanner
import com.taldarix.nightfront.ui.SortColumn
import com.taldarix.nightfront.ui.TransitPlanner
import com.taldarix.nightfront.ui.TransitSorter
import com.taldarix.nightfront.ui.TransitText
import com.taldarix.nightfront.ui.TripDetails
import com.taldarix.nightfront.ui.WindowFormatter
import com.taldarix.nightfront.ui.sky.ReservationActions
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * The exoplanet transits of the discovery window: the night's transits at this config's site,
 * predicted from the cached ExoClock and NASA elements, one sortable row per transit. The selected
 * row is reserved for its host star (to the floor when only part of it is observable) and a
 * reserved one is framed on the Sky map.
 */
@Composable
fun TransitCandidatesPane(
    analysis: AnalysisState,
    reservationActions: ReservationActions?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val planner = remember { TransitPlanner() }
    val scope = rememberCoroutineScope()
    // Predicts again when the config or the chosen night changes; an older prediction is dropped.
    LaunchedEffect(analysis.revision, planner.date) { planner.predictTransits(analysis) }
    val night = planner.date ?: analysis.nightDate
    val result = planner.findResultFor(analysis.selectedFrames())
    val rows = result?.transit?.let {
        WindowFormatter.buildRows(it, analysis.timeZone, reservedWindows(analysis), Instant.now().epochSecond)
    }.orEmpty()

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TransitCandidatesPaneSingletons.nightLabel()
            TextButton({ planner.applyDate(night.minusDays(1), analysis.nightDate) }, content = TransitCandidatesPaneSingletons.prevIcon)
            Text(night.toString(), style = MaterialTheme.typography.bodyMedium)
            TextButton({ planner.applyDate(night.plusDays(1), analysis.nightDate) }, content = TransitCandidatesPaneSingletons.nextIcon)
            OutlinedButton(
                { scope.launch { planner.refreshElements(analysis) } },
                enabled = !planner.refreshing,
                content = TransitCandidatesPaneSingletons.refreshButton,
            )
            OutlinedTextField(planner.defocus, planner::applyDefocus, Modifier.width(140.dp), label = TransitCandidatesPaneSingletons.defocusButton, singleLine = true)
        }
        val notes = listOfNotNull(
            TransitText.describeSite(analysis.siteLatitude, analysis.siteLongitude, result?.transit?.darkRange?.let { TransitText.formatTimeRange(it, ZoneOffset.UTC) }),
            result?.let { TransitText.describeElements(it.sources, it.transit?.tooUncertain ?: 0) },
            result?.transit?.let { TransitText.describeCandidates(rows.size, rows.count(TripDetails::canReserve)) },
        )
        notes.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        val problems = listOfNotNull(result?.problem, planner.validation?.rejection?.message) + planner.errorMessages
        problems.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        planner.validation?.takeIf { it.rejection == null }?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
        // One header a column, in the rows' order and widths; a click sorts by it, again reverses.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SortColumn.entries.forEach { column ->
                val arrow = planner.sort?.takeIf { it.column == column }?.let { if (it.reversed) " ▼" else " ▲" } ?: ""
                Text(column.name + arrow, Modifier.weight(columnWeight(column)).clickable { planner.toggleSort(column) },
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
        LazyColumn(Modifier.weight(1f, fill = false)) {
            items(TransitSorter.sortTransits(rows, planner.sort), key = { it.key }) { row ->
                Column {
                    TransitCandidateRow(row, row.key == planner.selectedId) { planner.selectSource(if (row.key == planner.selectedId) null else row.key, null, null) }
                    if (row.key == planner.selectedId) TransitCandidateActions(analysis, planner, row, reservationActions, onDismiss)
                }
            }
        }
    }
}

/** The planet and status columns are twice as wide as the others. */
private fun columnWeight(column: SortColumn): Float = if (column == SortColumn.Planet || column == SortColumn.Status) 2f else 1f

/** One transit on one line, a cell for each [SortColumn] (times in UTC), its banner below. */
@Composable
private fun TransitCandidateRow(row: TripDetails, selected: Boolean, onClick: () -> Unit) {
    val background = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    Column(Modifier.fillMaxWidth().background(background).clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val style = MaterialTheme.typography.bodySmall
            Text(row.planetName, Modifier.weight(columnWeight(SortColumn.Planet)), style = style)
            listOf(row.observable, row.ingress.utc, row.mid.utc, row.egress.utc, row.window, row.maxAlt, row.depthDisplay, row.hostVMag, row.priority).forEach {
                Text(it, Modifier.weight(1f), style = style)
            }
            Text(row.status, Modifier.weight(columnWeight(SortColumn.Status)), color = if (row.canReserve) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary, style = style)
        }
        row.banner?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
    }
}

/** The selected transit's actions: reserve it, reserve to the floor, frame a reserved one on the Sky map. */
@Composable
private fun TransitCandidateActions(
    analysis: AnalysisState,
    planner: TransitPlanner,
    row: TripDetails,
    reservationActions: ReservationActions?,
    onDismiss: () -> Unit,
) {
    val candidate = row.candidate
    val floor = candidate.extensionSchedule()
    val reserved = analysis.reservations?.firstOrNull {
        it.planetName == candidate.record.elements.planetName && it.windowStartUtc == TransitReservationPlanner.formatEpochSecond(candidate.spanMillis)
    }
    Row(Modifier.padding(start = 12.dp, top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ planner.planTransit(analysis, candidate) }, enabled = planner.canPlanTarget(row, analysis), content = TransitCandidatesPaneSingletons.reserveButton)
        if (floor != null) {
            FilledTonalButton({ planner.planTransit(analysis, floor) }, enabled = planner.canPlanOverride(row, analysis), content = TransitCandidatesPaneSingletons.reserveFloorButton)
        }
        val id = reserved?.id
        if (reservationActions != null && id != null) {
            OutlinedButton({ if (reservationActions.rescheduleReservation(id) == null) onDismiss() }, content = TransitCandidatesPaneSingletons.frameOnSkyMapButton)
        }
    }
    planner.defaultSourceName(analysis)?.let { Text(it, Modifier.padding(start = 12.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** The config's reserved windows, for the rows' overlap check. */
private fun reservedWindows(analysis: AnalysisState): List<PlanetWindow> = analysis.reservations.orEmpty().mapNotNull {
    val start = ReservationPlanner.parseEpochSeconds(it.windowStartUtc) ?: return@mapNotNull null
    val end = ReservationPlanner.parseEpochSeconds(it.windowEndUtc) ?: return@mapNotNull null
    PlanetWindow(it.id, it.planetName ?: "", start, end, it.planetName?.let(::normalizeKey))
}
