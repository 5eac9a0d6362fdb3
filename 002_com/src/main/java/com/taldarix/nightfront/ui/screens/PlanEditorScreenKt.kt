/*
 * Renders the plan editor: a row for picking and managing plan variants, an optional banner, and a
 * body that shows either a placeholder or the active plan's chart and details. Every plan, score
 * and edit lives in PlanEditorState; these composables read its fields and call its methods
 * (selectPlan, createBlankPlan, undo, updatePlan, addBlock, setBlockFilters and so on) rather than
 * changing plans themselves. Purely visual state, such as an open menu, a rename draft, a pending
 * delete, the selected block or an open filter dialog, is held locally with remember. Compiled
 * results are looked up by variant id in state.compiledPlans, both for the scores and for the
 * per-block diagnostics.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.compile.BlockWarning as BlockIssue
import com.taldarix.nightfront.compile.CompiledManualPlan as CompiledPlan
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.PlanOrigin
import com.taldarix.nightfront.model.plan.PlanVariant
import com.taldarix.nightfront.ui.PlanEditorState
import com.taldarix.nightfront.ui.NightNotices
import com.taldarix.nightfront.ui.SiteMessages
import com.taldarix.nightfront.ui.PriorityText
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.components.FilterOption
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.ManualPlanChart
import com.taldarix.nightfront.ui.components.buildFilterChecks
import com.taldarix.nightfront.ui.components.newBlock
import com.taldarix.nightfront.ui.warningColor
import java.util.UUID

/**
 * Stacks the management row, an optional banner, a divider and a body box. The body's when takes
 * the first case that matches, in order. A recompute hides everything else, then an empty plan
 * list shows a hint, then a missing selection does, and only a selected variant reaches
 * ActivePlanSummary.
 */
@Composable
fun PlanEditorScreen(
    state: PlanEditorState,
    planViewChips: @Composable () -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VariantManagementRow(state, planViewChips)
        // An error takes precedence over a notice, so when both are set only the error text is
        // shown.
        val banner = state.planError ?: state.planNotice
        if (banner != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    text = banner,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Individual warnings are listed only under a notice, not under an error.
            if (state.planError == null) {
                // Each warning's colour comes from warningColor, which is given the highlight set
                // and the theme's tertiary colour.
                state.planWarnings.forEach { warning ->
                    Text(
                        text = warning,
                        color = warningColor(warning, state.warningHighlights, MaterialTheme.colorScheme.tertiary),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        HorizontalDivider()
        Box(Modifier.fillMaxSize()) {
            when {
                state.isRecomputingPlans ->
                    Placeholder("Recomputing plans against the new session…")
                state.planVariants.isEmpty() ->
                    Placeholder(
                        "No plans yet. Make a blank one above, or select a chart point " +
                            "on the Plan chip and press Editor.",
                    )
                state.activeVariant == null ->
                    Placeholder("Select a plan above to edit it.")
                else -> ActivePlanSummary(state)
            }
        }
    }
}

/**
 * Local flags live only while this row is in composition. The variant is re-read from state on
 * every recomposition, so the buttons always act on whichever plan is active now.
 */
@Composable
private fun VariantManagementRow(state: PlanEditorState, planViewChips: @Composable () -> Unit) {
    var menuExpanded by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    // Holds the variant as it was when Delete was pressed, so the confirm dialog deletes that id
    // even if the active plan changes before confirmation.
    var pendingDelete by remember { mutableStateOf<PlanVariant?>(null) }
    val variant = state.activeVariant

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // Disabled when there are no variants at all. With no active variant the label reads
            // "No plan selected".
            OutlinedButton(
                onClick = { menuExpanded = true },
                enabled = state.planVariants.isNotEmpty(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    text = variant?.let { "${it.name}  ·  ${planScoreText(state, it)}" }
                        ?: "No plan selected",
                )
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                state.planVariants.forEach { option ->
                    val problem = state.planProblem(option)
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(option.name, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = problem?.let { SiteMessages.madeForMessage(it) }
                                        ?: "${originLabel(option.origin)}  ·  ${planScoreText(state, option)}",
                                    color = if (problem != null) {
                                        MaterialTheme.colorScheme.tertiary
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        },
                        onClick = {
                            state.selectPlan(option.id)
                            menuExpanded = false
                        },
                        enabled = problem == null,
                    )
                }
            }
        }
        // New is enabled only after targets are resolved; the hint below explains the wait.
        Button(onClick = { state.createBlankPlan() }, enabled = state.targetsResolved) {
            Text("New")
        }
        // Duplicate, Rename and Delete all act on the active variant and are disabled when there
        // is none.
        Button(onClick = { variant?.let { state.duplicatePlan(it.id) } }, enabled = variant != null) {
            Text("Duplicate")
        }
        OutlinedButton(onClick = { renameOpen = true }, enabled = variant != null) {
            Text("Rename")
        }
        OutlinedButton(onClick = { pendingDelete = variant }, enabled = variant != null) {
            Text("Delete")
        }
        // The weighted spacer pushes Undo, Redo and the view chips to the far end of the row.
        Spacer(Modifier.weight(1f))
        // Undo and Redo are enabled only while their counts in state are above zero.
        OutlinedButton(onClick = { state.undo() }, enabled = state.undoCount > 0) {
            Text("Undo")
        }
        OutlinedButton(onClick = { state.redo() }, enabled = state.redoCount > 0) {
            Text("Redo")
        }
        Spacer(Modifier.width(16.dp))
        planViewChips()
    }

    if (!state.targetsResolved) {
        Text(
            text = "Still resolving targets from the loaded config…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // The dialog needs both the flag and an active variant.
    if (renameOpen && variant != null) {
        // Keyed on the variant id, and it leaves composition whenever the dialog closes. Each
        // opening therefore starts from the plan's current name, while typed text survives
        // recomposition while the dialog is open.
        var draftName by remember(variant.id) { mutableStateOf(variant.name) }
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    state.renamePlan(variant.id, draftName)
                    renameOpen = false
                }) { Text("Rename") }
            },
            dismissButton = {
                TextButton(onClick = { renameOpen = false }) { Text("Cancel") }
            },
            title = { Text("Rename plan") },
            text = {
                OutlinedTextField(
                    value = draftName,
                    onValueChange = { draftName = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
        )
    }

    // The confirm dialog is shown while pendingDelete is set. Both confirming and dismissing clear
    // it, so the dialog closes either way.
    pendingDelete?.let { target ->
        ConfirmDialog(
            "Delete plan?",
            "\"${target.name}\" and its edit history will be removed. Other plans are unaffected.",
            "Delete",
            onConfirm = {
                state.deletePlan(target.id)
                pendingDelete = null
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

/**
 * Returns at once if no variant is active. compiled may be null when the plan has not been
 * compiled, and the counts, scores and diagnostics below then fall back to zero, "not scored" or
 * nothing.
 */
@Composable
private fun ActivePlanSummary(state: PlanEditorState) {
    val variant = state.activeVariant ?: return
    val compiled = state.compiledPlans[variant.id]
    val night = state.night
    val targets = state.targetsFor(variant)
    val disabledFilters = variant.unavailableFilterIds
    // Keyed on the variant id, so switching plans clears the block selection. filterBlock holds
    // the block whose filter dialog is open, and null means closed.
    var selectedBlockId by remember(variant.id) { mutableStateOf<String?>(null) }
    var filterBlock by remember { mutableStateOf<ManualBlock?>(null) }

    // Each session field is copied into a local so that remember can key on it.
    val nightDate = state.nightDate
    val twilightKind = state.twilightKind
    val siteLocation = state.siteLocation
    val minAltitude = state.minAltitude
    val sessionName = state.sessionName
    val sessionTargets = state.sessionTargets
    // sessionKey is recomputed only when one of these six values changes; for example, a new
    // minAltitude yields a fresh key for the notices below.
    val sessionKey = remember(nightDate, twilightKind, siteLocation, minAltitude, sessionName, sessionTargets) {
        state.sessionKey()
    }

    // A blocking notice replaces the whole summary and returns early. It is checked before the
    // null test on night and targets.
    NightNotices.blockingNotice(night, sessionKey)?.let { note ->
        Placeholder(note)
        return
    }
    // Without a night or targets there is nothing to chart or score. The variant itself is left
    // untouched.
    if (night == null || targets == null) {
        Placeholder("Run ▶ GA or a planner on the Plan chip to score plans here. Saved plans are kept.")
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A non-blocking warning is shown above the controls while the rest of the summary still
        // renders.
        NightNotices.warningNotice(night, sessionKey)?.let { note ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    text = note,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Zoom", style = MaterialTheme.typography.labelMedium)
            // Offers fixed zoom factors of 1, 2 and 4; a chip is selected when it equals
            // state.chartZoom.
            listOf(1, 2, 4).forEach { zoom ->
                FilterChip(
                    selected = state.chartZoom == zoom,
                    onClick = { state.setChartZoom(zoom) },
                    label = {
                        HoverTip("Stretch the chart; scroll with the bar under it") {
                            Text("${zoom}×")
                        }
                    },
                )
            }
            Spacer(Modifier.weight(1f))
            // Looked up fresh from the plan on every recomposition. If the block disappears, for
            // example after an undo, this becomes null and the block buttons disable even though
            // selectedBlockId still holds the old id.
            val selectedBlock = variant.plan.blocks.firstOrNull { it.id == selectedBlockId }
            OutlinedButton(
                onClick = { selectedBlock?.let { state.copyBlock(it) } },
                enabled = selectedBlock != null,
            ) { Text("Copy") }
            HoverTip("Copy the selected block just after it") {
                OutlinedButton(
                    onClick = {
                        selectedBlock?.let {
                            // The order matters here: copyBlock must fill the clipboard before
                            // pasteBlockAfter inserts it. This also replaces whatever block was
                            // copied before.
                            state.copyBlock(it)
                            state.pasteBlockAfter(it.endEpochSec)
                        }
                    },
                    enabled = selectedBlock != null,
                ) { Text("Duplicate") }
            }
            // Paste needs both a copied block and a selection, and inserts at the selected block's
            // end time.
            HoverTip("Insert the copied block after the selected one") {
                OutlinedButton(
                    onClick = { selectedBlock?.let { state.pasteBlockAfter(it.endEpochSec) } },
                    enabled = state.copiedBlock != null && selectedBlock != null,
                ) { Text("Paste") }
            }
            // Remove works from the id, then clears the selection so the removed id does not
            // linger.
            OutlinedButton(
                onClick = {
                    selectedBlockId?.let {
                        state.removeBlock(it)
                        selectedBlockId = null
                    }
                },
                enabled = selectedBlock != null,
            ) { Text("Remove") }
        }
        // Sums framesEmitted over every block's diagnostics. Two blocks emitting 12 and 30 frames
        // give 42, and an uncompiled plan gives 0.
        val frameCount = compiled?.diagnostics?.values?.sumOf { it.framesEmitted } ?: 0
        Text(
            text = "${variant.plan.blocks.size} block(s) · $frameCount frames · ${planScoreText(state, variant)}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // A status line appears only for a variant edited since it was generated, and never for a
        // blank one.
        variantStatusText(state, variant)?.let { status ->
            Text(
                text = status,
                color = variantStatusColor(variant),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        PriorityOrderReadout(state)
        HoverTip("The green band is where that target is imageable") {
            Text("Chart key", style = MaterialTheme.typography.labelSmall)
        }
        // The arguments are passed by position. Reservations become epoch-second ranges, and the
        // callbacks handle selection, whole-plan updates, filter changes and placing a new target
        // at a start time.
        ManualPlanChart(
            variant.plan,
            compiled,
            night,
            targets,
            state.reservations.map { it.startEpochSec..it.endEpochSec },
            state.chartZoom,
            disabledFilters,
            selectedBlockId,
            { id: String? -> selectedBlockId = id },
            { plan -> state.updatePlan(plan) },
            { block: ManualBlock, filters -> state.setBlockFilters(block.id, filters) },
            { targetName: String, start: Long ->
                night.targets.firstOrNull { it.displayName == targetName }?.let { target ->
                    val block = newBlock(target, start, UUID.randomUUID().toString())
                    // Each new block gets a random UUID id, is added through state, becomes the
                    // selection and has its filter dialog opened.
                    state.addBlock(block)
                    selectedBlockId = block.id
                    // A newly placed block opens straight into its filter choice.
                    filterBlock = block
                }
            },
            Modifier.fillMaxWidth(),
        )
        variant.plan.blocks.firstOrNull { it.id == selectedBlockId }?.let { block ->
            BlockDetail(state, block, compiled)
        }
    }
    // The filter dialog is built from the block as it was captured when placed. Its options come
    // from the night, targets, compiled result and the variant's unavailable filters.
    filterBlock?.let { block ->
        val options = buildFilterChecks(block, night, targets, compiled, disabledFilters)
        BlockFilterDialog(
            block = block,
            options = options,
            onDismiss = { filterBlock = null },
            onApply = { filters ->
                state.setBlockFilters(block.id, filters)
                filterBlock = null
            },
        )
    }
}

/**
 * Shows one block's settings and, when compiled diagnostics exist for its id, its frame count,
 * overhead, unused time and warnings.
 */
@Composable
private fun BlockDetail(state: PlanEditorState, block: ManualBlock, compiled: CompiledPlan?) {
    val stats = compiled?.diagnostics?.get(block.id)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(10.dp)) {
            // A null filter list reads "all filters", while an empty list reads "no filter
            // assigned"; ["L", "R"] reads "L, R".
            val filterText = block.filterNames?.joinToString(", ")?.ifEmpty { "no filter assigned" }
                ?: "all filters"
            Text(
                text = "${block.targetName} · ${block.durationSec / 60} min · $filterText",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (stats != null) {
                Text(
                    text = "${stats.framesEmitted} frames · ${stats.overheadSec / 60} min overhead" +
                        (if (stats.idleTailSec > 0L) " · ${stats.idleTailSec / 60} min unused" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each warning is turned into a phrase by describeIssue, and the phrases are
                // joined on one line in error colour.
                if (stats.warnings.isNotEmpty()) {
                    Text(
                        text = stats.warnings.joinToString(", ") { describeIssue(it) },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Lets the user pick a block's filters. Apply returns null when "Any" is ticked; otherwise it
 * returns the chosen names in the order they were ticked, which may be an empty list.
 */
@Composable
private fun BlockFilterDialog(
    block: ManualBlock,
    options: List<FilterOption>,
    onDismiss: () -> Unit,
    onApply: (List<String>?) -> Unit,
) {
    // The chosen list and the "any" flag are seeded from the block and keyed on its id, so a
    // different block starts from its own settings.
    val chosen = remember(block.id) {
        mutableStateListOf<String>().apply { addAll(block.filterNames ?: emptyList()) }
    }
    var anyFilter by remember(block.id) { mutableStateOf(block.filterNames == null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // A null filter list means "any of the target's filters".
            TextButton(onClick = { onApply(if (anyFilter) null else chosen.toList()) }) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Filters for ${block.targetName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking "any" does not clear the chosen list, so unticking it brings back
                    // the earlier picks.
                    Checkbox(checked = anyFilter, onCheckedChange = { anyFilter = it })
                    Text("Any of its filters (as the GA does)")
                }
                HorizontalDivider()
                options.forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A box shows as checked only while "any" is off. It is disabled while
                        // "any" is on or while the filter is unavailable.
                        Checkbox(
                            checked = !anyFilter && chosen.contains(option.filterName),
                            onCheckedChange = { checked ->
                                if (checked) chosen.add(option.filterName) else chosen.remove(option.filterName)
                            },
                            enabled = !anyFilter && option.isAvailable,
                        )
                        // An unavailable filter shows its reason after a dash and is drawn in the
                        // muted colour.
                        Text(
                            text = option.filterName + (option.unavailableReason?.let { "  — $it" } ?: ""),
                            color = if (option.isAvailable) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    text = "Chosen filters are ordered by the GA's own contest, not rotated.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
    )
}

/**
 * Used as an expression with no else branch, this when must cover every issue kind, so a new kind
 * needs a phrase here before the code compiles.
 */
private fun describeIssue(issue: BlockIssue): String = when (issue) {
    BlockIssue.OVERLAPS_PREVIOUS -> "starts before the previous block ends"
    BlockIssue.BELOW_TARGET_MINIMUM -> "shorter than this target's minimum imaging time"
    BlockIssue.PARTIALLY_INFEASIBLE -> "target drops out of view part-way through"
    BlockIssue.FULLY_INFEASIBLE -> "target is not imageable here"
    BlockIssue.NO_REMAINING_DEMAND -> "nothing left to shoot on this target"
    BlockIssue.RAN_DRY_EARLY -> "ran out of work before the end"
    BlockIssue.ENDS_OUTSIDE_NIGHT -> "runs past the end of the night"
    BlockIssue.UNKNOWN_TARGET -> "this target is no longer in the session"
    BlockIssue.UNKNOWN_FILTER -> "a chosen filter is no longer on this target"
    BlockIssue.INSIDE_RESERVATION -> "overlaps a reserved window, where nothing else may image"
    BlockIssue.SWITCHED_OFF -> "its filters are switched off for planning"
}

/**
 * Centres muted text in all the space it is given; it is used for every empty or waiting state on
 * this screen.
 */
@Composable
private fun Placeholder(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Needs at least two fitness objectives and formats the first two to three decimals with the
 * default locale. For example, [0.81234, 0.5] gives "0.812 / 0.500". Fewer objectives, or no
 * compiled plan, give "not scored".
 */
fun planScoreText(state: PlanEditorState, variant: PlanVariant): String {
    val scores = state.compiledPlans[variant.id]?.schedule?.fitnessObjectives?.takeIf { it.size >= 2 }
    if (scores != null) {
        return "%.3f / %.3f".format(scores[0], scores[1])
    }
    return "not scored"
}

/**
 * Shows nothing when the priority order is empty. The hover text depends on whether targets are
 * ranked, and the line itself comes from PriorityText.describe applied to the comma-joined display
 * names.
 */
@Composable
private fun PriorityOrderReadout(state: PlanEditorState) {
    val order = state.priorityOrder
    if (order.isEmpty()) return
    HoverTip(
        if (state.priorityRanked) {
            "The order a generated plan uses"
        } else {
            "All rank equal: Greedy takes the least complete first; list order breaks ties"
        },
    ) {
        Text(
            text = PriorityText.describe(
                state.priorityRanked,
                order.joinToString(", ") { it.displayName },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** How a plan came to be, for the plan menu. */
private fun originLabel(origin: PlanOrigin): String = when (origin) {
    is PlanOrigin.Generated -> "Generated (${origin.strategyId})"
    is PlanOrigin.FromFrontPoint -> "From the ▶ GA front"
    // Blank is matched by equality rather than with is, so it is a single object, while the other
    // origins carry data.
    PlanOrigin.Blank -> "Blank"
    is PlanOrigin.DuplicateOf -> "Copy"
}

/** A generated plan edited since: its score is no longer the generator's. */
private fun variantStatusText(state: PlanEditorState, variant: PlanVariant): String? =
    if (variant.editedSinceGenerated && variant.origin !is PlanOrigin.Blank) "Edited since ${originLabel(variant.origin).lowercase()}" else null

/**
 * Returns the muted on-surface-variant colour for every variant. It is a composable because it
 * reads MaterialTheme.
 */
@Composable
private fun variantStatusColor(variant: PlanVariant) = MaterialTheme.colorScheme.onSurfaceVariant
