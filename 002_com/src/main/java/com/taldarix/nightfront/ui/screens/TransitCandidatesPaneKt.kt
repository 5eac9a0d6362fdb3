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
    val planner = state.planner()
    val target = row.transit()
    val darkSets = state.darkExposures()
    // This is the effective maximum, worked out from the stored setting and the dark set. The Max
    // dropdown label and the start-above-max check both read it, not state.maxExposure().
    val maxExposure = planner.effectiveMaxExposure(state.maxExposure(), darkSets)
    val due = planner.canApply(row, state)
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
        // The Meridian line is left out when no meridian time can be given for this window.
        CandidateText.meridian(target, zone, dusk)?.let { DetailLine(label = "Meridian", value = it) }
        // Nothing is shown when there are no extra column values. Pairs are separated by three
        // spaces.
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
        // This is the same condition that decides whether the "Use floor" button appears, so the
        // floor line and the button show up together.
        if (!row.isVetoed() && !row.isFocusOnly()) {
            target.floor()?.let { floor ->
                DetailLine("Floor", DetailFormat.floor(floor) { formatTransitTime(dusk, zone, it) })
            }
        }
        // Comparison status, flag badges and config note only appear when the target has a config.
        if (config != null) {
            comparisonStatusLine(state, config, frameEntries, onFramed)
            val flags = state.flagsFor(config)
            if (flags.isNotEmpty()) {
                // Collapsed again whenever another config is shown.
                val annotationsExpanded = remember(config.id()) { mutableStateOf(false) }
                AnimatedFlagBadges(
                    flags = flags,
                    isExpanded = annotationsExpanded.value,
                    onToggle = { annotationsExpanded.value = !annotationsExpanded.value },
                    modifier = Modifier.widthIn(max = 420.dp),
                )
            }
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
            val base = ExposureText.filterLabel(state.filterSetting())
            // The base filter label is always index 0, followed by the slots in filterSlots()
            // order. bindLegSelection receives only the position, so this order is what it depends
            // on.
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
            // Index 0 is "None" and the later entries follow darkSets in order. applyIndex gets
            // only the index, so this list has to keep the same order as darkSets.
            val startOptions = listOf("None") + darkSets.map { "$it s" }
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
            // Same layout as the Start options: "None" first, then darkSets in order, resolved by
            // index in applyEndIndex.
            val maxOptions = listOf("None") + darkSets.map { "$it s" }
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
            CompactTextBox(
                value = planner.defocusText(),
                onValueChange = { applyText(planner, it) },
                isError = !DefocusInput.isValid(planner.defocusText()),
                modifier = Modifier.width(80.dp),
            )
            Text(text = "steps", style = MaterialTheme.typography.bodySmall)
            // Takes up the remaining width so the floor and Apply buttons sit at the end of the
            // row.
            Spacer(Modifier.weight(1f))
            // Only offered when the transit has a floor and the row is neither vetoed nor focus-only.
            if (!row.isVetoed() && !row.isFocusOnly() && target.floor() != null) {
                // The button stays visible but disabled when canUseFloor says the floor can't be
                // used now.
                val armed = planner.canUseFloor(row, state)
                FilledTonalButton(
                    onClick = { applyTransitHandle(target, planner, state) },
                    enabled = armed,
                ) {
                    Text("Use floor")
                }
            }
            // The enabled state comes from canApply, which is evaluated once at the top of this
            // composition.
            Button(onClick = { applyTransitEntry(planner, state, target) }, enabled = due) {
                Text("Apply")
            }
        }
        val startExposure = planner.startExposure()
        // The warning needs both bounds set. "None" on either side means there is no limit to
        // compare against. The comparison uses the effective maximum, the same value the Max
        // dropdown shows.
        if (startExposure != null && maxExposure != null && startExposure > maxExposure) {
            Text(
                text = ExposureText.startAboveMax(startExposure, maxExposure),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        planner.hint(state)?.let { hint ->
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (darkSets.isEmpty()) {
            Text(
                text = "No dark set: choose one on the System page.",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.exposureWarning()?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = "Optional; only exposures of this rig's dark set.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
