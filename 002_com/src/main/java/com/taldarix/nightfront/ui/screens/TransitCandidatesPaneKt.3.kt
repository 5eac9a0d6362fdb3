package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.withSemantics
import com.taldarix.nightfront.ui.TransitPlanner
import com.taldarix.nightfront.ui.TripDetails
import com.taldarix.nightfront.ui.TransitSortState
import com.taldarix.nightfront.ui.WindowFormatter
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.transit.TransitSchedule
import java.time.ZoneId

// Header label; the arrow shows the sort direction of the sorted column.
@Composable
private fun renderHeaderCell(sorted: Boolean, label: String, sortState: TransitSortState?) {
    // When sorted is true, sortState must be non-null, or the !! throws.
    val displayLabel = if (sorted) "$label ${if (sortState!!.reversed) "▼" else "▲"}" else label
    Text(
        text = displayLabel,
        color = if (sorted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun renderCandidateText(trip: TripDetails, color: Color, style: TextStyle) {
    Text(
        text = trip.status,
        color = color,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = style,
    )
}

// One candidate row; optional columns are shown only when they are in the column set.
@Composable
private fun renderCandidateRow(trip: TripDetails, onCellBounds: (String, Rect) -> Unit, color: Color, style: TextStyle, columns: Set<CandidateColumn>) {
    Row(
        modifier = Modifier.padding(horizontal = rowHorizontalPadding, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(columnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Planet and window are always shown; every other column depends on the column set.
        Text(text = trip.code, modifier = withSemantics(Modifier.width(planetColumnWidth), "planet", onCellBounds), color = color, style = style)
        if (columns.contains(CandidateColumn.Observable)) {
            Text(text = trip.description, modifier = withSemantics(Modifier.width(CandidateColumn.Observable.width), "observable", onCellBounds), color = color, style = style)
        }
        if (columns.contains(CandidateColumn.Ingress)) {
            SegmentCell(trip.ingress.primary, trip.ingress.secondary, withSemantics(Modifier.width(CandidateColumn.Ingress.width), "ingress", onCellBounds), color)
        }
        if (columns.contains(CandidateColumn.Mid)) {
            SegmentCell(trip.mid.primary, trip.mid.secondary, withSemantics(Modifier.width(CandidateColumn.Mid.width), "mid", onCellBounds), color)
        }
        if (columns.contains(CandidateColumn.Egress)) {
            SegmentCell(trip.egress.primary, trip.egress.secondary, withSemantics(Modifier.width(CandidateColumn.Egress.width), "egress", onCellBounds), color)
        }
        Text(text = trip.window, modifier = withSemantics(Modifier.width(windowColumnWidth), "window", onCellBounds), color = color, style = style)
        if (columns.contains(CandidateColumn.MaxAlt)) {
            Text(text = trip.maxAlt, modifier = withSemantics(Modifier.width(CandidateColumn.MaxAlt.width), "maxAlt", onCellBounds), color = color, style = style)
        }
        if (columns.contains(CandidateColumn.Depth)) {
            Text(text = trip.depth, modifier = withSemantics(Modifier.width(CandidateColumn.Depth.width), "depth", onCellBounds), color = color, style = style)
        }
        if (columns.contains(CandidateColumn.HostV)) {
            Text(text = trip.hostV, modifier = withSemantics(Modifier.width(CandidateColumn.HostV.width), "hostV", onCellBounds), color = color, style = style)
        }
        if (columns.contains(CandidateColumn.Priority)) {
            Text(text = trip.priority, modifier = withSemantics(Modifier.width(CandidateColumn.Priority.width), "priority", onCellBounds), color = color, style = style)
        }
        // Enabled trips show their status in the primary color and disabled ones in tertiary.
        val statusColor = if (trip.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
        val tooltip = trip.extra
        if (tooltip != null) {
            // Both status branches take weight(1f), so the status cell fills whatever width the
            // fixed columns leave. The tooltip wrapper is used only when extra is non-null.
            HoverTip(tooltip, withSemantics(Modifier.weight(1f), "status", onCellBounds)) {
                renderCandidateText(trip, statusColor, style)
            }
        } else {
            // Same text setup as renderCandidateText, with the weighted, tagged modifier added
            // because there is no tooltip wrapper.
            Text(
                text = trip.status,
                modifier = withSemantics(Modifier.weight(1f), "status", onCellBounds),
                color = statusColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style,
            )
        }
    }
}

private fun formatPair(destinations: Pair<String, String>): CharSequence {
    return destinations.first + " " + destinations.second
}

private fun formatTransitTime(second: Long, millis: ZoneId, second2: Long): String {
    // Arguments go in a different order from the parameters: second2 first, then second, then
    // millis.
    return WindowFormatter.formatEpochTime(second2, second, millis)
}

private fun toggleFlag(index: MutableState<Boolean>) {
    index.value = !index.value
}

private fun renderSection(analysis: AnalysisState, planner: TransitPlanner, schedule: Int) {
    // Selector 0 clears the club filter; any other value n picks clubs[n - 1], so 2 selects
    // clubs[1]. A value above clubs.size throws IndexOutOfBoundsException.
    val clubId = if (schedule == 0) null else analysis.clubs[schedule - 1].name
    planner.applyFilterId(clubId)
}

private fun applyIndex(planner: TransitPlanner, recomputeCount: Int, indices: List<Int>) {
    // Index 0 clears this filter; n passes indices[n - 1], so 3 passes indices[2].
    val nullableValue = if (recomputeCount == 0) null else indices[recomputeCount - 1]
    planner.applyFilterIndex(nullableValue)
}

private fun applyEndIndex(planner: TransitPlanner, recomputeCount: Int, indices: List<Int>) {
    // Same 0-means-none, one-based mapping as applyIndex, but the result goes to applyFilterValue.
    val nullableValue = if (recomputeCount == 0) null else indices[recomputeCount - 1]
    planner.applyFilterValue(nullableValue)
}

private fun applyText(planner: TransitPlanner, value: String) {
    planner.applyDefocus(value)
}

private fun applyTransitHandle(schedule: TransitSchedule, requestedLabels: TransitPlanner, clubKey: AnalysisState) {
    // If resolve() returns null, nothing is predicted and the planner is left as it was.
    val selectedRow = schedule.resolve()
    if (selectedRow != null) {
        requestedLabels.predict(clubKey, selectedRow)
    }
}

private fun applyTransitEntry(destinations: TransitPlanner, clubKey: AnalysisState, schedule: TransitSchedule) {
    destinations.predict(clubKey, schedule)
}

val planetColumnWidth: Dp = 96.dp

val windowColumnWidth: Dp = 120.dp

val rowHorizontalPadding: Dp = 8.dp

val columnSpacing: Dp = 8.dp
