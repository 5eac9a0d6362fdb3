/*
 * Compose building blocks for a transit candidates screen: a table with header cells that become
 * clickable sort controls when given a sort handler, candidate rows, a status line for a host's
 * comparison stars, and small helpers that handle the date field, baseline minutes, filters and
 * searches. Values are read from TransitState, AnalysisState and TransitPlanner during
 * composition. User actions go back to the planner through selectNight, recompute and
 * applySelection, or to the analysis state through its setters. Each header cell reports its
 * bounds through onBounds under a "head:" tag. The date field stores every edit, but it changes
 * the night only after a successful parse.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.ui.Conditions
import com.taldarix.nightfront.ui.HeaderTips
import com.taldarix.nightfront.ui.TransitColumn
import com.taldarix.nightfront.ui.TransitRow
import com.taldarix.nightfront.ui.TransitSort
import com.taldarix.nightfront.ui.TransitState
import com.taldarix.nightfront.ui.components.columnHeaderContent
import com.taldarix.nightfront.ui.components.drawColumnHeader
import com.taldarix.nightfront.ui.components.hoverTip
import com.taldarix.nightfront.ui.components.withSemantics
import com.taldarix.nightfront.ui.sky.ReservationActions
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Surface
import com.taldarix.nightfront.ui.SortColumn
import com.taldarix.nightfront.ui.TransitSortState
import com.taldarix.nightfront.ui.TripDetails
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.SolidColor
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.TransitPlanner
import com.taldarix.nightfront.ui.TransitText
import com.taldarix.nightfront.transit.NightPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.LongRange

/**
 * Filter checkbox with its [tip] shown on hover.
 */
@Composable
private fun TransitFilterCheckbox(
    label: String,
    tip: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // This wrapper adds only the hover tip. The label, the checked value and onChange are passed
    // through unchanged.
    hoverTip(tip) {
        TransitFilterCheckboxContent(onChange, checked, label)
    }
}

/**
 * Status line for a host's comparison stars: the status text, a lookup of the stars
 * when the status offers one, and, given frame entries, an action that opens the Sky
 * map framed on the host. The outcome of the last lookup is kept per host id and
 * shown below the line.
 */
@Composable
fun ComparisonStatusLine(
    state: TransitState,
    rc: ReservationConfig,
    frameEntries: ReservationActions?,
    onFramed: () -> Unit = {},
) {
    // The status is worked out again on every recomposition. Its text, warn flag and action decide
    // what the row shows.
    val status = state.comparisonStatus(rc)
    val id = rc.id

    // Keying remember on the host id resets the outcome to null when rc changes host. A message
    // from one host's lookup is then never shown under another host. Both buttons below write to
    // this same holder.
    val finding = remember(id) { mutableStateOf<String?>(null) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val statusText = status.text
        val statusColor = if (status.warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        // weight with fill = false lets the status text take at most the width left over without
        // stretching, so a long status cannot push the buttons out of the row.
        Text(modifier = Modifier.weight(1.0f, false),
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.bodyMedium,
        )

        val hostId = rc.id
        // The lookup button appears only when the status offers an action and the host has an id.
        // Without an id there is nothing to look up around.
        if (status.action != null && hostId != null) {
            hoverTip("Look up stars of similar brightness and color around the host " +
                    "(VizieR; PixInsight's local catalogs, then SIMBAD as fallbacks) " +
                    "and count them in this rig's frame") {
                ComparisonLookupButton(finding, state, hostId, status)
            }
        }

        // Framing needs both the frame entries and a host id. If either is missing, no button is
        // drawn.
        if (frameEntries != null && hostId != null && Conditions.bothTrue(true, true)) {
            hoverTip("Open the Sky map's Frame mode on the host with this rig's " +
                    "frame, the comparison stars marked and the night set") {
                ComparisonActionButton(finding, frameEntries, hostId, onFramed)
            }
        }
    }

    // A non-null outcome is drawn in the error colour after the Row, so it stacks beneath the
    // status line in a vertical parent. Null draws nothing.
    val outcome = finding.value
    if (outcome != null) {
        Text(
            text = outcome,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Table of transit rows laid out inside a [BoxWithConstraints]; [sort] and [onSort]
 * make its headers sortable, [detail] renders a row's details.
 */
@Composable
fun TransitTable(rows: List<TransitRow>, selectedKey: String?, onSelect: (TransitRow) -> Unit, modifier: Modifier = Modifier, onBounds: ((String, androidx.compose.e.g.g) -> Unit)? = null, sort: TransitSort? = null, onSort: ((TransitColumn) -> Unit)? = null, detail: @Composable (TransitRow, Set<Symbol>) -> Unit = { _, _ -> },) {
    // The constraints scope exposes the width available to the table content. All table parameters
    // are handed to the content unchanged.
    BoxWithConstraints(modifier = modifier) {
        TransitTableContent(onBounds, sort, onSort, rows, selectedKey, onSelect, detail)
    }
}

/**
 * Draws one column header. With no onSort it is a plain label. Otherwise it is clickable, its tip
 * gains a sort hint, and a click sends this cell's column to onSort. Both branches tag the cell as
 * "head:" plus name, so bounds reports identify the column either way.
 */
@Composable
private fun TransitHeaderCell(
    name: String,
    label: String,
    tip: String,
    modifier: Modifier,
    onBounds: (String, androidx.compose.e.g.g) -> Unit,
    column: TransitColumn,
    sort: TransitSort?,
    onSort: ((TransitColumn) -> Unit)?,
) {
    // Without a sort handler the header is a plain label with its tip.
    if (onSort == null) {
        drawColumnHeader(label, tip, withSemantics(modifier, "head:$name", onBounds),
            MaterialTheme.typography.labelSmall, MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // This is true only for the column the current sort targets. A null sort gives false, so no
    // header is marked.
    val sorted = sort?.column == column
    val hint = HeaderTips.withSortHint(tip)

    // The click goes through dispatchEvent, not by calling onSort directly. The extra sort hint
    // appears only in this clickable branch.
    columnHeaderContent(hint,
        withSemantics(modifier, "head:$name", onBounds).clickable { dispatchEvent(onSort, column) },
    ) {
        renderHeaderCell(sorted, label, sort)
    }
}

// Part of the transit candidates table: the header row, one candidate row and
// the time cell shown in it.
@Composable
private fun HeaderRow(
  cols: Set<TableColumn>,
  onBounds: (String, androidx.compose.e.g.g) -> Unit,
  sort: TransitSortState?,
  onSort: (SortColumn) -> Unit,
) {
  // Planet, Window and Status are always drawn, and the other headers only when their column is in
  // cols. For example, cols = {Mid, Depth} yields Planet, Mid, Window, Depth, Status. The same
  // checks must hold in the row renderer, or headers and cells fall out of alignment.
  Row(
    Modifier.fillMaxWidth().padding(horizontal = RowGap),
    horizontalArrangement = Arrangement.spacedBy(columnSpacing),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // When no sort state is given, the tip describes the default ordering instead of the planet
    // name.
    transitHeaderCell(
      "planet", "Planet",
      if (sort == null) "Sorted by observable share, depth, host V, then ExoClock priority"
      else "The planet, as its elements source names it",
      Modifier.width(cardWidth), onBounds, SortColumn.Planet, sort, onSort,
    )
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
    // Window is never optional, and its width comes from ColumnGap rather than from a TableColumn
    // entry.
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
    // Status takes weight 1f, so it absorbs whatever width the fixed columns leave and the row
    // fills its parent.
    transitHeaderCell(
      "status", "Status", "Whether it can be reserved; hover a reason for the detail",
      Modifier.weight(1f), onBounds, SortColumn.Status, sort, onSort,
    )
  }
}

@Composable
private fun CandidateRow(
  row: TripDetails,
  cols: Set<TableColumn>,
  selected: Boolean,
  onClick: () -> Unit,
  onBounds: ((String, androidx.compose.e.g.g) -> Unit)? = null,
) {
  // Disabled rows keep their place but use the dimmer variant colour. Selection changes only the
  // background, so a row can be both selected and dimmed.
  val textColor = if (row.isEnabled) MaterialTheme.colorScheme.onSurface
  else MaterialTheme.colorScheme.onSurfaceVariant
  val style = MaterialTheme.typography.bodyMedium
  val highlight = if (selected) MaterialTheme.colorScheme.primaryContainer
  else MaterialTheme.colorScheme.surface
  // The whole surface is clickable, so a click anywhere in the row triggers onClick.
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
  // Only the UTC line uses the given colour. The local line is always drawn smaller in the variant
  // colour.
  Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text("$utc UTC", color = color, style = MaterialTheme.typography.bodyMedium)
    Text(local, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

private val paneSpacing: Float = 0f

private val paneInset: Float = 0f

/**
 * Compact single-line text field with a thin outline that switches to the error
 * colour when [isError] is set.
 */
@Composable
private fun CompactTextBox(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // BasicTextField has no decoration of its own, so the outline and inner spacing come from the
    // modifier. The border comes before padding, so the outline sits at the outer edge with the 8
    // dp gap inside it.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodySmall.copy(color = colors.onSurface),
        cursorBrush = SolidColor(colors.primary),
        modifier = modifier
            .border(1.dp, if (isError) colors.error else colors.outline, MaterialTheme.shapes.extraSmall)
            .padding(horizontal = 8.dp, vertical = 8.dp),
    )
}

/** Label and value on one row, the label in a fixed-width column. */
@Composable
private fun DetailLine(
    label: String,
    value: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * These helpers only read or assign value. Assigning a MutableState schedules recomposition of
 * whatever read it.
 */
private fun getTextState(state: MutableState<String>): String = state.value

private fun setTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getLongState(state: State<Long>): Long = state.value

private fun getFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getAltTextState(state: MutableState<String>): String = state.value

private fun setAltTextState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getAltFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun setAltFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emptyAction() {}

private fun selectPreviousDay(
    planner: TransitPlanner,
    date: java.time.LocalDate,
    analysis: AnalysisState,
) {
    // minusDays handles month and year boundaries. The night is reselected with the current night
    // settings.
    planner.selectNight(date.minusDays(1), analysis.nightSettings())
}

/** Stores the typed text; the night only changes when the text parses as a date. */
private fun onDateTextChanged(
    rowScope: RowScope,
    dateText: MutableState<String>,
    planner: TransitPlanner,
    analysis: AnalysisState,
    text: String,
) {
    // The raw text is stored first, so the field shows any partial or invalid input. Parsing uses
    // the ISO year-month-day form after trimming. A failed parse is swallowed and the night stays
    // as it was, while a parse that succeeds selects that night at once.
    setTextState(dateText, text)
    rowScope.runCatching { java.time.LocalDate.parse(text.trim()) }
        .onSuccess { planner.selectNight(it, analysis.nightSettings()) }
}

private fun selectNextDay(
    planner: TransitPlanner,
    date: java.time.LocalDate,
    analysis: AnalysisState,
) {
    // This mirrors the previous-day helper: the night moves forward one day, again with the
    // current night settings.
    planner.selectNight(date.plusDays(1), analysis.nightSettings())
}

private fun refresh(planner: TransitPlanner) {
    // Refresh passes null as the night, and unlike the date helpers it passes no night settings.
    planner.selectNight(null)
}

@Composable
private fun RefreshButton(planner: TransitPlanner) {
    OutlinedButton(onClick = { refresh(planner) }) { Text("Refresh") }
}

private fun setCandidateIndex(analysis: AnalysisState, value: Int) {
    // The value goes straight to the analysis state's baseline minutes.
    analysis.setBaselineMinutes(value)
}

private fun describeCandidate(value: Int): String = TransitText.formatMinutes(value)

/** Help text for the baseline option; the same for every value. */
private fun explanationText(value: Int): String =
    "Out-of-transit time imaged before ingress and after egress. 60 min gives long subs more samples but needs a longer night. Remembered for this rig."

private fun launchRefresh(scope: CoroutineScope, planner: TransitPlanner, analysis: AnalysisState) {
    // recompute runs in a coroutine on the given scope, so the click handler returns at once. The
    // work is cancelled with the scope.
    scope.launch { planner.recompute(analysis) }
}

@Composable
private fun LaunchButton(scope: CoroutineScope, planner: TransitPlanner, analysis: AnalysisState) {
    // The button is disabled while isBusy reports true, which keeps repeated clicks from launching
    // a second search during one in progress.
    FilledTonalButton(
        onClick = { launchRefresh(scope, planner, analysis) },
        enabled = !planner.isBusy(),
    ) { Text("Search") }
}

@Composable
private fun TransitWindowLabel(analysis: AnalysisState, range: kotlin.ranges.LongRange?, color: Color, zone: java.time.ZoneId) {
    val formatter = TransitText
    val target = analysis.targetName()
    val rig = analysis.rigName()
    // With no range, null is passed on to windowLabel, which builds the label from target and rig
    // alone.
    val rangeText = if (range != null) TransitText.formatRange(range, zone, true) else null
    Text(formatter.windowLabel(target, rig, rangeText), color = color, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun CandidateLabel(list: List<Any>, index: Int, color: Color) {
    // The list and index are handed straight to TransitText, which forms the summary text.
    Text(TransitText.candidateSummary(list, index), color = color, style = MaterialTheme.typography.bodySmall)
}

private fun setFilterActive(analysis: AnalysisState, value: Boolean) {
    analysis.setFilterActive(value)
}

private fun setFilterEnabled(analysis: AnalysisState, value: Boolean) {
    analysis.setFilterEnabled(value)
}

private fun toggleFlagState(state: MutableState<Boolean>) {
    // This reads the current flag and writes its inverse, so two calls restore the original value.
    setFlagState(state, !getFlagState(state))
}

private fun setFlagStateAction(state: MutableState<Boolean>, value: Boolean) {
    setFlagState(state, value)
}

/** Picking the entry that is already current clears the choice. */
private fun applyTransitEntry(planner: TransitPlanner, analysis: AnalysisState, entry: TripDetails) {
    // Choosing the entry whose key matches the current key sends null. For example, current "A"
    // and entry "A" give null, while entry "B" gives "B". Source codes and filter settings are
    // read fresh on each call.
    val key = if (entry.key() == planner.currentKey()) null else entry.key()
    val codes = analysis.selectedSources().map { it.code() }
    planner.applySelection(key, codes, analysis.filterSettings())
}

@Composable
private fun TransitCandidateRow(analysis: AnalysisState, zone: ZoneId, plan: NightPlan?, actions: ReservationActions, onClick: () -> Unit, row: TripDetails, cols: Set<Long>) {
    // The first instant of the plan's night range is passed on. With no plan or no range, 0L is
    // used instead.
    val first = plan?.nightRange()?.first ?: 0L
    updateTransitRow(analysis, row, cols, zone, first, actions, onClick)
}
