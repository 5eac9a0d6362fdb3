package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.TripDetails
import com.taldarix.nightfront.ui.TransitPlanner
import com.taldarix.nightfront.ui.sky.ReservationActions
import com.taldarix.nightfront.ui.TransitText
import com.taldarix.nightfront.transit.NightPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.LongRange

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
    // LocalDate arithmetic crosses month and year ends, so stepping back from the first of a month
    // lands on the last day of the previous one.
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
    setTextState(dateText, text)
    // Every keystroke is stored so partial input stays editable, but the night only moves when the
    // trimmed text parses as an ISO date such as 2024-05-14. Parse failures are swallowed, and the
    // previous night stays selected.
    rowScope.runCatching { java.time.LocalDate.parse(text.trim()) }
        .onSuccess { planner.selectNight(it, analysis.nightSettings()) }
}

private fun selectNextDay(
    planner: TransitPlanner,
    date: java.time.LocalDate,
    analysis: AnalysisState,
) {
    // Like the previous-day step, this rolls over month and year ends.
    planner.selectNight(date.plusDays(1), analysis.nightSettings())
}

private fun refresh(planner: TransitPlanner) {
    planner.selectNight(null)
}

@Composable
private fun RefreshButton(planner: TransitPlanner) {
    OutlinedButton(onClick = { refresh(planner) }) { Text("Refresh") }
}

private fun setCandidateIndex(analysis: AnalysisState, value: Int) {
    analysis.setBaselineMinutes(value)
}

private fun describeCandidate(value: Int): String = TransitText.formatMinutes(value)

/** Help text for the baseline option; the same for every value. */
private fun explanationText(value: Int): String =
    "Out-of-transit time imaged before ingress and after egress. 60 min gives long subs more samples but needs a longer night. Remembered for this rig."

private fun launchRefresh(scope: CoroutineScope, planner: TransitPlanner, analysis: AnalysisState) {
    // The recompute runs in the caller's scope and is cancelled with it, so a search in flight
    // stops when that scope ends.
    scope.launch { planner.recompute(analysis) }
}

@Composable
private fun LaunchButton(scope: CoroutineScope, planner: TransitPlanner, analysis: AnalysisState) {
    // The button stays disabled while the planner reports busy, so it can't start a second search
    // during a recompute.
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
    // With no range, a null is passed on, and the label is built from target and rig alone.
    val rangeText = if (range != null) TransitText.formatRange(range, zone, true) else null
    Text(formatter.windowLabel(target, rig, rangeText), color = color, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun CandidateLabel(list: List<Any>, index: Int, color: Color) {
    Text(TransitText.candidateSummary(list, index), color = color, style = MaterialTheme.typography.bodySmall)
}

private fun setFilterActive(analysis: AnalysisState, value: Boolean) {
    analysis.setFilterActive(value)
}

private fun setFilterEnabled(analysis: AnalysisState, value: Boolean) {
    analysis.setFilterEnabled(value)
}

private fun toggleFlagState(state: MutableState<Boolean>) {
    setFlagState(state, !getFlagState(state))
}

private fun setFlagStateAction(state: MutableState<Boolean>, value: Boolean) {
    setFlagState(state, value)
}

/** Picking the entry that is already current clears the choice. */
private fun applyTransitEntry(planner: TransitPlanner, analysis: AnalysisState, entry: TripDetails) {
    // The source codes are read at click time, so the planner gets the sources selected at that
    // moment, not when the row was drawn.
    val key = if (entry.key() == planner.currentKey()) null else entry.key()
    val codes = analysis.selectedSources().map { it.code() }
    planner.applySelection(key, codes, analysis.filterSettings())
}

@Composable
private fun TransitCandidateRow(analysis: AnalysisState, zone: ZoneId, plan: NightPlan?, actions: ReservationActions, onClick: () -> Unit, row: TripDetails, cols: Set<Long>) {
    // Without a plan or a night range, 0 is passed as the start of the night.
    val first = plan?.nightRange()?.first ?: 0L
    updateTransitRow(analysis, row, cols, zone, first, actions, onClick)
}
