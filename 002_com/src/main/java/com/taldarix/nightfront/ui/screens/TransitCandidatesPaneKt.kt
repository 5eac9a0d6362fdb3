/*
 * Builds the Compose pieces of a transit-candidate pane: an expanded detail block for one
 * candidate, a sortable lazy table of trips, and small checkbox, warning-fix and submit controls.
 * The detail block reads the candidate, config and dark exposures from AppState and its
 * TransitPlanner on each recomposition. Dropdown and text edits go back through small private
 * helpers to planner methods, so the shown selections are whatever the planner holds afterwards.
 * The table body picks its column set from the available width and shares it between the header
 * and every row so cells line up. The constants at the end fix the widths and spacing of the cells
 * that are always present.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AppState
import com.taldarix.nightfront.ui.CandidateRow
import com.taldarix.nightfront.ui.CandidateText
import com.taldarix.nightfront.ui.DefocusInput
import com.taldarix.nightfront.ui.DetailFormat
import com.taldarix.nightfront.ui.ExposureText
import com.taldarix.nightfront.ui.components.AnimatedFlagBadges
import com.taldarix.nightfront.ui.components.InfoTip
import com.taldarix.nightfront.ui.frames.FrameEntries
import java.time.ZoneId
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.SortColumn
import com.taldarix.nightfront.ui.TransitSortState
import com.taldarix.nightfront.ui.TripDetails
import com.taldarix.nightfront.ui.WarningNotice
import com.taldarix.nightfront.ui.sky.ReservationActions
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.withSemantics
import com.taldarix.nightfront.ui.TransitPlanner
import com.taldarix.nightfront.ui.WindowFormatter
import com.taldarix.nightfront.transit.TransitSchedule

// Detail block of one transit candidate: its timing lines, the exposure settings and the
// actions for it.
@Composable
private fun CandidateDetail(
    state: AppState,
    row: CandidateRow,
    cols: Set<CandidateColumn>,
    zone: ZoneId,
    dusk: Long,
    frameEntries: FrameEntries,
    onFramed: () -> Unit,
) {
    // Every control below reads from and writes to this one planner, so a change made through a
    // dropdown shows up on the next recomposition.
    val planner = state.planner()
    val target = row.transit()
    val darkSets = state.darkExposures()
    // The effective maximum is computed once from the state's setting and the dark exposures. It
    // drives both the Max dropdown's label and the start-above-max check further down, so the two
    // always agree.
    val maxExposure = planner.effectiveMaxExposure(state.maxExposure(), darkSets)
    // Enables the Apply button.
    val due = planner.canApply(row, state)
    // May be null; then the comparison status, the flag badges and the config note are all
    // skipped.
    val config = state.configFor(target)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DetailLine(label = "Host", value = CandidateText.host(target))
        DetailLine(label = "Ephemeris", value = CandidateText.ephemeris(target))
        DetailLine(label = "Uncertainty", value = CandidateText.uncertainty(target))
        DetailLine(label = "Window", value = CandidateText.window(target, zone, dusk))
        // The Meridian line appears only when CandidateText.meridian returns a value.
        CandidateText.meridian(target, zone, dusk)?.let { DetailLine(label = "Meridian", value = it) }
        // Each pair is joined by formatPair and the pairs are separated by three spaces, so
        // ("Depth", "4.1") and ("V", "9.2") give "Depth 4.1   V 9.2". An empty result hides the
        // line.
        ColumnValues.alsoValues(row, cols).takeIf { it.isNotEmpty() }?.let {
            DetailLine("Also", it.joinToString("   ") { (a, e) -> formatPair(a to e) })
        }
        row.note()?.let { note ->
            Text(
                text = DetailFormat.note(note),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The Floor line needs a non-vetoed, non-focus-only row and a non-null floor, the same
        // condition that guards the Use floor button below. Floor times go through
        // formatTransitTime with dusk and the zone.
        if (!row.isVetoed() && !row.isFocusOnly()) {
            target.floor()?.let { floor ->
                DetailLine("Floor", DetailFormat.floor(floor) { formatTransitTime(dusk, zone, it) })
            }
        }
        if (config != null) {
            // onFramed is handed on to the comparison status line.
            comparisonStatusLine(state, config, frameEntries, onFramed)
            val flags = state.flagsFor(config)
            if (flags.isNotEmpty()) {
                // Collapsed again whenever another config is shown.
                val annotationsExpanded = remember(config.id()) { mutableStateOf(false) }
                // The badge row is capped at 420 dp wide; the toggle flips the remembered flag
                // declared just above.
                AnimatedFlagBadges(
                    flags = flags,
                    isExpanded = annotationsExpanded.value,
                    onToggle = { annotationsExpanded.value = !annotationsExpanded.value },
                    modifier = Modifier.widthIn(max = 420.dp),
                )
            }
            // The note is shown only when the state returns one for this config.
            state.configNote(config)?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "Filter", style = MaterialTheme.typography.bodySmall)
            // Option 0 is always the base filter label, followed by the filter slot names in
            // order. The selection falls back to that base label while the planner has no filter
            // name.
            val base = ExposureText.filterLabel(state.filterSetting())
            val filterOptions = listOf(
                base,
            ) + state.filterSlots().map { it.name() }
            CompactDropdown(
                selected = planner.filterName() ?: base,
                options = filterOptions,
                onSelected = { index -> bindLegSelection(state, planner, index) },
                modifier = Modifier.width(160.dp),
            )
            InfoTip(
                text = "Where NINA's Pick step starts its test frames. It then picks the longest exposure that stays under the peak ceiling, up to the Max exposure. None: the exposure it remembered for this host, else the shortest.",
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Start")
            }
            // Option 0 is "None", and option i stands for darkSets[i - 1]. For example, darkSets
            // [2, 5, 10] give "None", "2 s", "5 s", "10 s".
            val startOptions = listOf("None") + darkSets.map { "$it s" }
            // Disabled when there are no dark exposures, leaving only "None" to show.
            CompactDropdown(
                selected = planner.startExposure()?.let { "$it s" } ?: "None",
                options = startOptions,
                onSelected = { index -> applyIndex(planner, darkSets, index) },
                modifier = Modifier.width(110.dp),
                enabled = darkSets.isNotEmpty(),
            )
            InfoTip(
                text = "The longest exposure NINA's Pick step may choose for this transit. Shorter subs time ingress and egress more finely. None: no maximum.",
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Max")
            }
            val maxOptions = listOf("None") + darkSets.map { "$it s" }
            // Shows the effective maximum rather than the raw setting, so a value adjusted by the
            // planner is what the user sees.
            CompactDropdown(
                selected = maxExposure?.let { "$it s" } ?: "None",
                options = maxOptions,
                onSelected = { index -> applyEndIndex(planner, darkSets, index) },
                modifier = Modifier.width(110.dp),
                enabled = darkSets.isNotEmpty(),
            )
            InfoTip(
                text = "Optional focuser steps (either sign), only for a bright host that would saturate even at the shortest exposure. NINA moves the focuser by this after centering and puts it back after the window. Empty means in focus",
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("Defocus")
            }
            // Each keystroke is written to the planner through applyText, and the error flag is
            // recomputed from the planner's text, not from the raw input.
            CompactTextBox(
                value = planner.defocusText(),
                onValueChange = { applyText(planner, it) },
                isError = !DefocusInput.isValid(planner.defocusText()),
                modifier = Modifier.width(80.dp),
            )
            Text(text = "steps", style = MaterialTheme.typography.bodySmall)
            // The weighted spacer pushes the floor and Apply buttons to the right end of the row.
            Spacer(Modifier.weight(1f))
            // Only offered when the transit has a floor and the row is neither vetoed nor focus-only.
            if (!row.isVetoed() && !row.isFocusOnly() && target.floor() != null) {
                // Even when the button is shown, it stays disabled unless the planner allows using
                // the floor for this row.
                val armed = planner.canUseFloor(row, state)
                FilledTonalButton(
                    onClick = { applyTransitHandle(target, planner, state) },
                    enabled = armed,
                ) {
                    Text("Use floor")
                }
            }
            // Predicts directly with the transit through applyTransitEntry, whereas Use floor
            // resolves the schedule first.
            Button(onClick = { applyTransitEntry(planner, state, target) }, enabled = due) {
                Text("Apply")
            }
        }
        val startExposure = planner.startExposure()
        // Warns only when both values are set and the start exceeds the maximum, for example a
        // start of 10 against a maximum of 5. A null on either side shows nothing.
        if (startExposure != null && maxExposure != null && startExposure > maxExposure) {
            Text(
                text = ExposureText.startAboveMax(startExposure, maxExposure),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Any hint the planner returns for the current state is shown in the error colour.
        planner.hint(state)?.let { hint ->
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The same empty-list condition disables the Start and Max dropdowns above.
        if (darkSets.isEmpty()) {
            Text(
                text = "No dark set: choose one on the System page.",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The state's exposure warning, if present, is shown in the error colour.
        state.exposureWarning()?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Fixed footnote under the exposure controls.
        Text(
            text = "Optional; only exposures of this rig's dark set.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Labelled checkbox that reports the new checked value either from the box itself or from a click
 * anywhere on its row.
 */
@Composable
private fun TransitFilterCheckboxContent(
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
    label: String,
) {
    // The whole row toggles the checkbox, not only the box itself.
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box calls onCheckedChange directly with its own new value, while the row passes
        // !checked; both produce the same toggled result.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text = label, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Replaces the whole draft with state.copy(replacement) on click, labelled with the notice's text.
 */
@Composable
private fun WarningFixButton(
    draft: MutableState<AnalysisState>,
    state: AnalysisState,
    replacement: String,
    notice: WarningNotice,
) {
    // The draft is rebuilt from the passed state, not from draft.value, so any edits already made
    // to the draft are replaced.
    TextButton(onClick = { draft.value = state.copy(replacement) }) {
        Text(notice.label)
    }
}

/**
 * Submits the target and stores the returned message in the error state.
 */
@Composable
private fun SubmitButton(
    error: MutableState<String?>,
    actions: ReservationActions,
    target: String,
    onSubmitted: () -> Unit,
) {
    // The error is overwritten on every click, so a successful submit also clears a message left
    // by an earlier failure.
    TextButton(
        onClick = {
            error.value = actions.submit(target)
            // Only continue when the actions reported no error.
            if (error.value == null) {
                onSubmitted()
            }
        },
    ) {
        Text("Submit")
    }
}

/**
 * Lays out a header and a scrolling list of trips, using a column set chosen from the scope's
 * maxWidth.
 */
@Composable
private fun BoxWithConstraintsScope.TransitTableBody(
    onContextMenu: (String, Offset) -> Unit,
    sortState: TransitSortState,
    onSortChange: (SortColumn) -> Unit,
    trips: List<TripDetails>,
    selectedTripId: String,
    onSelect: (TripDetails) -> Unit,
    expandedContent: @Composable LazyItemScope.(TripDetails) -> Unit,
) {
    // Header and rows get the same set, so a narrower width drops the same columns from both.
    val columns = TransitColumns.forWidth(maxWidth)
    Column {
        TransitTableHeader(columns, onContextMenu, sortState, onSortChange)
        val listState = rememberLazyListState()
        // Runs again whenever the sort state changes.
        LaunchedEffect(sortState) {
            // Returns the list to the top so the first item of the newly sorted order is visible.
            listState.scrollToItem(0)
        }
        // Takes the remaining height but does not stretch when the trips fit in less.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            state = listState,
        ) {
            // Items are keyed by trip id so item state follows a trip when the order changes.
            // Compose lazy lists require unique keys, so duplicate ids fail.
            itemsIndexed(items = trips, key = { _, trip -> trip.id }) { _, trip ->
                TransitRow(trip, columns, trip.id == selectedTripId, { onSelect(trip) }, onContextMenu)
                // Called for every trip, directly after its row; it decides for itself what to
                // show for a trip that is not selected.
                expandedContent(trip)
            }
        }
    }
}

// Header label; the arrow shows the sort direction of the sorted column.
@Composable
private fun renderHeaderCell(sorted: Boolean, label: String, sortState: TransitSortState?) {
    // sortState is dereferenced only for the sorted cell, so null is fine for the other cells but
    // throws if sorted is true. For example, "Mid" sorted and reversed shows "Mid ▼".
    val displayLabel = if (sorted) "$label ${if (sortState!!.reversed) "▼" else "▲"}" else label
    // No wrapping and visible overflow let a label plus its arrow draw past its cell instead of
    // breaking onto a second line.
    Text(
        text = displayLabel,
        color = if (sorted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Status text on one line with an ellipsis, used inside the hover tip.
 */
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
    // Planet and window cells are always present with fixed widths, optional cells take their
    // widths from CandidateColumn, and status takes the leftover space. Every cell is tagged
    // through withSemantics with a string key and onCellBounds.
    Row(
        modifier = Modifier.padding(horizontal = rowHorizontalPadding, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(columnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
        // Enabled trips use the primary colour for their status, others the tertiary colour.
        val statusColor = if (trip.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
        val tooltip = trip.extra
        // Both branches tag the status cell with the same "status" key; with a tooltip, the
        // modifier goes on the HoverTip that wraps the text.
        if (tooltip != null) {
            HoverTip(tooltip, withSemantics(Modifier.weight(1f), "status", onCellBounds)) {
                renderCandidateText(trip, statusColor, style)
            }
        } else {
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

/**
 * Joins the two parts with one space, for example ("Depth", "4.1") gives "Depth 4.1".
 */
private fun formatPair(destinations: Pair<String, String>): CharSequence {
    return destinations.first + " " + destinations.second
}

/**
 * Reorders the arguments: the call formatTransitTime(dusk, zone, t) becomes
 * WindowFormatter.formatEpochTime(t, dusk, zone).
 */
private fun formatTransitTime(second: Long, millis: ZoneId, second2: Long): String {
    return WindowFormatter.formatEpochTime(second2, second, millis)
}

/**
 * Flips a boolean state, the same effect as the badge toggle in the detail block.
 */
private fun toggleFlag(index: MutableState<Boolean>) {
    index.value = !index.value
}

private fun renderSection(analysis: AnalysisState, planner: TransitPlanner, schedule: Int) {
    // Index 0 maps to null and index n to clubs[n - 1], so 2 picks clubs[1]. An index above the
    // club count throws.
    val clubId = if (schedule == 0) null else analysis.clubs[schedule - 1].name
    planner.applyFilterId(clubId)
}

/**
 * Same mapping: 0 gives null, otherwise indices[recomputeCount - 1]. For example, 3 with [2, 5,
 * 10] gives 10, which goes to applyFilterIndex.
 */
private fun applyIndex(planner: TransitPlanner, recomputeCount: Int, indices: List<Int>) {
    val nullableValue = if (recomputeCount == 0) null else indices[recomputeCount - 1]
    planner.applyFilterIndex(nullableValue)
}

/**
 * Same index-to-value mapping as applyIndex, but the result goes to applyFilterValue.
 */
private fun applyEndIndex(planner: TransitPlanner, recomputeCount: Int, indices: List<Int>) {
    val nullableValue = if (recomputeCount == 0) null else indices[recomputeCount - 1]
    planner.applyFilterValue(nullableValue)
}

/**
 * Forwards the raw text unchecked; its validity only shows as the text box's error state.
 */
private fun applyText(planner: TransitPlanner, value: String) {
    planner.applyDefocus(value)
}

private fun applyTransitHandle(schedule: TransitSchedule, requestedLabels: TransitPlanner, clubKey: AnalysisState) {
    // When resolve returns null, nothing is predicted and the click has no effect.
    val selectedRow = schedule.resolve()
    if (selectedRow != null) {
        requestedLabels.predict(clubKey, selectedRow)
    }
}

private fun applyTransitEntry(destinations: TransitPlanner, clubKey: AnalysisState, schedule: TransitSchedule) {
    // Predicts with the schedule as given, without resolving it first.
    destinations.predict(clubKey, schedule)
}

/**
 * Width of the always-present planet cell in each row.
 */
val planetColumnWidth: Dp = 96.dp

/**
 * Width of the always-present window cell.
 */
val windowColumnWidth: Dp = 120.dp

/**
 * Horizontal padding on both sides of each row.
 */
val rowHorizontalPadding: Dp = 8.dp

/**
 * Gap between neighbouring cells in a row.
 */
val columnSpacing: Dp = 8.dp
