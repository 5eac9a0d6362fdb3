package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import com.taldarix.nightfront.ui.SortColumn
import com.taldarix.nightfront.ui.TransitSortState
import com.taldarix.nightfront.ui.TripDetails

// Part of the transit candidates table: the header row, one candidate row and
// the time cell shown in it.
@Composable
private fun HeaderRow(
  cols: Set<TableColumn>,
  onBounds: (String, androidx.compose.e.g.g) -> Unit,
  sort: TransitSortState?,
  onSort: (SortColumn) -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().padding(horizontal = RowGap),
    horizontalArrangement = Arrangement.spacedBy(columnSpacing),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Planet, Window and Status are always shown; the other columns appear only when in cols. With
    // no sort chosen, the Planet tooltip states the default order instead.
    transitHeaderCell(
      "planet", "Planet",
      if (sort == null) "Sorted by observable share, depth, host V, then ExoClock priority"
      else "The planet, as its elements source names it",
      Modifier.width(cardWidth), onBounds, SortColumn.Planet, sort, onSort,
    )
    // Rows get the same cols set through renderCandidateRow, so header and rows should be gated by
    // the same set to keep their cells lined up.
    if (TableColumn.Observable in cols) transitHeaderCell(
      "observable", "Observable", "The share of the transit and its baselines that can be observed from this site",
      Modifier.width(TableColumn.Observable.width), onBounds, SortColumn.Observable, sort, onSort,
    )
    if (TableColumn.Ingress in cols) transitHeaderCell(
      "ingress", "Ingress", "When the planet starts to cross the star: UTC, local below",
      Modifier.width(TableColumn.Ingress.width), onBounds, SortColumn.Ingress, sort, onSort,
    )
    if (TableColumn.Mid in cols) transitHeaderCell(
      "mid", "Mid", "The transit's midpoint: UTC, local below",
      Modifier.width(TableColumn.Mid.width), onBounds, SortColumn.Mid, sort, onSort,
    )
    if (TableColumn.Egress in cols) transitHeaderCell(
      "egress", "Egress", "When the planet finishes crossing the star: UTC, local below",
      Modifier.width(TableColumn.Egress.width), onBounds, SortColumn.Egress, sort, onSort,
    )
    // Window has no TableColumn entry and is sized by ColumnGap rather than a column width.
    transitHeaderCell(
      "window", "Window", "Reserved: transit, 30 min baseline + 2× ephemeris error each side, 10 min setup",
      Modifier.width(ColumnGap), onBounds, SortColumn.Window, sort, onSort,
    )
    if (TableColumn.MaxAlt in cols) transitHeaderCell(
      "maxAlt", "Max alt", "The host star's highest altitude during the window",
      Modifier.width(TableColumn.MaxAlt.width), onBounds, SortColumn.MaxAlt, sort, onSort,
    )
    if (TableColumn.Depth in cols) transitHeaderCell(
      "depth", "Depth", "How much the star dims, in millimagnitudes; larger is easier",
      Modifier.width(TableColumn.Depth.width), onBounds, SortColumn.Depth, sort, onSort,
    )
    if (TableColumn.HostV in cols) transitHeaderCell(
      "hostV", "Host V", "Host star's V magnitude (larger is fainter)",
      Modifier.width(TableColumn.HostV.width), onBounds, SortColumn.HostV, sort, onSort,
    )
    if (TableColumn.Priority in cols) transitHeaderCell(
      "priority", "ExoClock", "The planet's ExoClock observing priority",
      Modifier.width(TableColumn.Priority.width), onBounds, SortColumn.Priority, sort, onSort,
    )
    // Status takes whatever width is left, so it is the only header cell that stretches.
    transitHeaderCell(
      "status", "Status", "Whether it can be reserved; hover a reason for the detail",
      Modifier.weight(1f), onBounds, SortColumn.Status, sort, onSort,
    )
  }
}

/**
 * onBounds defaults to null, so a row can be drawn without reporting cell bounds.
 */
@Composable
private fun CandidateRow(
  row: TripDetails,
  cols: Set<TableColumn>,
  selected: Boolean,
  onClick: () -> Unit,
  onBounds: ((String, androidx.compose.e.g.g) -> Unit)? = null,
) {
  // Rows that are not enabled are drawn in the dimmer variant colour but can still be clicked and
  // selected.
  val textColor = if (row.isEnabled) MaterialTheme.colorScheme.onSurface
  else MaterialTheme.colorScheme.onSurfaceVariant
  val style = MaterialTheme.typography.bodyMedium
  val highlight = if (selected) MaterialTheme.colorScheme.primaryContainer
  else MaterialTheme.colorScheme.surface
  // The whole row is the click target, not a single cell.
  Surface(
    Modifier.fillMaxWidth().clickable(onClick = onClick),
    color = highlight,
  ) {
    renderCandidateRow(row, onBounds, textColor, style, cols)
  }
}

// UTC time in the given colour, local time dimmed below it.
@Composable
private fun TimeCell(utc: String, local: String, modifier: Modifier, color: Color) {
  Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text("$utc UTC", color = color, style = MaterialTheme.typography.bodyMedium)
    // The local line always uses onSurfaceVariant, whatever colour the UTC line is given.
    Text(local, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
