/*
 * Renders the Recommender screen: an Analyze button, the planner's progress, status and error
 * text, and, once the planner presents a plan, a result body with gap summaries, a coverage
 * timeline, a linked gap explanation and a ranked table of planned targets. RecommenderView reads
 * all of its state from the controller in state.planner and passes the presented plan to
 * RecommenderResultBody. That body holds the per-plan UI state (selected night, selected and
 * hovered row, show-all toggle, flash), all remembered with plan as a key so each new plan starts
 * fresh. Clicking a target name in the explanation selects its row, sets a flash and scrolls the
 * row into view; RankedList reads that flash to animate the row's background. All wording comes
 * from CriteriaFactory, and the Move buttons call planner.analyze with the matching target.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.planning.ObservingProgram
import com.taldarix.nightfront.planning.PlanRequest
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.model.resolveZone
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.CriteriaFactory
import com.taldarix.nightfront.ui.AnalysisController2
import com.taldarix.nightfront.ui.RecommenderFlash
import com.taldarix.nightfront.ui.RecommenderJump
import com.taldarix.nightfront.ui.Timeline
import com.taldarix.nightfront.ui.components.InfoTip
import com.taldarix.nightfront.ui.components.RecommenderCoverageChart
import com.taldarix.nightfront.ui.components.SectionHeader
import com.taldarix.nightfront.ui.components.colorOrDefault
import com.taldarix.nightfront.ui.components.legendEntries
import com.taldarix.nightfront.ui.findCandidate
import com.taldarix.nightfront.ui.flashDurationMs
import com.taldarix.nightfront.ui.flashSteps
import com.taldarix.nightfront.ui.nextFlash
import com.taldarix.nightfront.ui.jumpTarget
import com.taldarix.nightfront.ui.theme.AppColorsLocal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Column weights shared by HeaderRow and EntryCells so header and entry cells line up: name,
 * imaging time, when, best airmass. They split the space left after the button column, so the name
 * column gets 2.6 of 6.1, about 43%.
 */
private val columnWeights = listOf(2.6f, 1.6f, 1.1f, 0.8f)
/**
 * Width reserved both by HeaderRow's trailing spacer and by MoveButton's box, so the weighted
 * columns above and below it have the same width.
 */
private val minButtonWidth = 112.dp

/**
 * Recommender: finds the parts of each night when no enabled Active target can image, and which Planned targets
 * would fill them; a recommended target can be moved to Active from its row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecommenderView(
    state: ConfigTargets,
    modifier: Modifier = Modifier,
) {
    // The rest of the screen reads controller fields straight from this reference: state, flags,
    // texts and the presented plan.
    val planner = state.planner
    // Keyed on state so a new ConfigTargets gets a fresh derivation. derivedStateOf triggers
    // recomposition only when needsSnapshotRefresh flips, not on every planner change.
    val stale by remember(state) { derivedStateOf { planner.needsSnapshotRefresh } }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader("Recommender")

        Text(
            "Suggests which Planned targets to move to Active, to fill the open time.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Finds the parts of each night when no enabled Active target can image, and which " +
                "Planned targets would fill them. It looks 30 nights ahead to cover a full lunar " +
                "cycle, so moon avoidance shows on every phase. Weather is ignored: gaps come " +
                "from altitude, the horizon and the Moon, and how fast Active targets finish " +
                "uses this site's expected clear skies and utilization.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Calls analyze with no argument; the Move buttons further down call analyze with a
            // specific target.
            Button(onClick = { planner.analyze() }) { Text("Analyze") }
            // isDrillInFlight only changes the label; both cases show the same spinner.
            if (planner.state == AnalysisController2.State.Running) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    if (planner.isDrillInFlight) "Updating\u2026" else "Analyzing\u2026",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // presentedPlan is read again further down for the body; here it only drives the
            // one-line result summary, which also gets drillBefore.
            val current = planner.presentedPlan
            if (current != null) {
                Text(
                    CriteriaFactory.resultSummary(current, planner.drillBefore),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        val status = planner.statusText
        if (status != null) {
            Text(status, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
        }

        val error = planner.errorMessage
        if (error != null) {
            Text(
                "The analysis failed: $error",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val plan = planner.presentedPlan
        // Without a plan, the outcome label shows only when no analysis is running, so during a
        // run only the spinner and its label appear.
        if (plan == null) {
            if (planner.state != AnalysisController2.State.Running) {
                Text(CriteriaFactory.outcomeLabel(planner.drillBefore), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The stale note is shown above the old result; the plan itself stays visible until a
            // new analysis replaces it.
            if (stale) {
                Text(
                    "The targets or the settings have changed since this analysis. " +
                        "Analyze again to bring it up to date.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The summary box is drawn only when the controller supplies summary text.
            planner.summaryText?.let { summary ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Text(
                        summary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // drillBefore is passed as the horizonNights count used by the gap lines, headline,
            // explanation and footnotes.
            RecommenderResultBody(state, planner, plan, planner.drillBefore)
        }
    }
}

/**
 * The result body: the gap summary, the month timeline with its legend, the linked gap explanation, and the
 * ranked recommendations with their footnotes.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
private fun RecommenderResultBody(
    state: ConfigTargets,
    planner: AnalysisController2,
    plan: ObservingProgram,
    horizonNights: Int,
) {
    val colors = AppColorsLocal.current
    val location = state.location
    // Built from the plan and the site's resolved zone; rebuilt only when the plan or the location
    // changes, and it feeds both the legend and the coverage chart.
    val targetLookup = remember(plan, location) {
        Timeline.from(plan, resolveZone(state.location))
    }
    // No night is selected at first; the chart's callback stores the night the user picks.
    var selectedNight by remember(plan) { mutableStateOf<Int?>(null) }
    // Sticky selection (click) vs transient hover; the hovered row wins when picking the target whose fill is
    // drawn on the timeline.
    var selectedRow by remember(plan) { mutableStateOf(plan.visibilities.firstOrNull()?.session?.index) }
    var hoveredRow by remember(plan) { mutableStateOf<Int?>(null) }
    // The session index is also used as a position in plan.windows; getOrNull gives null when it
    // is out of range, and then no fill is drawn.
    val focusedCandidate = (hoveredRow ?: selectedRow)?.let { plan.windows.getOrNull(it) }
    // Fill ranges for the focused target, recomputed only when the timeline or the focused
    // candidate changes; an empty list when nothing is focused.
    val fillSlots = remember(targetLookup, focusedCandidate) {
        focusedCandidate?.let { targetLookup.gapRanges(it) } ?: emptyList()
    }
    var showAll by remember(plan) { mutableStateOf(false) }
    // The list shown in the table changes with the show-all toggle; the toggle itself resets to
    // off when a new plan arrives.
    val ranked = remember(plan, showAll) { CriteriaFactory.entriesFor(plan, showAll) }
    // One scroll requester per visibility, keyed by RecommenderJump of its session index; link
    // clicks look one up by row key and RankedList by row index. A row without an entry here is
    // drawn without a requester.
    val rowRequesters = remember(plan) {
        plan.visibilities.associate { RecommenderJump(it.session.index) to BringIntoViewRequester() }
    }
    // The row currently flashing after its link was clicked; cleared again after a short hold.
    var flash by remember(plan) { mutableStateOf<RecommenderFlash?>(null) }
    // Keyed on flash, so setting a new flash cancels the pending delay and starts a new hold;
    // clearing it to null makes the flashed row fade out in RankedList.
    LaunchedEffect(flash) {
        if (flash != null) {
            delay(flashDurationMs().toLong())
            flash = null
        }
    }
    // Link click handlers run outside composition and bringIntoView suspends, so they launch it in
    // this scope.
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    CriteriaFactory.coverageNote(plan)?.let {
        Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
    }

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Gap lines are always listed; the headline under them appears only when there are
        // visibilities.
        for (line in CriteriaFactory.gapLines(plan, horizonNights)) {
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
        if (plan.visibilities.isNotEmpty()) {
            Text(
                CriteriaFactory.headline(plan, horizonNights),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The legend, chart and timeline note are drawn only when the timeline has rows to plot.
    if (targetLookup.rows.isNotEmpty()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // One filled swatch per legend entry, colored by its kind through colorOrDefault; the
            // outlined swatch after them marks the fill ranges drawn for the focused target.
            for ((kind, label) in legendEntries(targetLookup)) {
                LegendItem(label) {
                    Box(
                        Modifier.size(12.dp, 10.dp)
                            .background(colors.colorOrDefault(kind), RoundedCornerShape(2.dp)),
                    )
                }
            }
            LegendItem("Selected target would fill") {
                Box(
                    Modifier.size(12.dp, 10.dp)
                        .border(1.5.dp, colors.selectionBorder, RoundedCornerShape(2.dp)),
                )
            }
        }
        // The chart gets the selected night and the focused target's fill ranges, and reports a
        // clicked night back through the lambda.
        RecommenderCoverageChart(targetLookup, selectedNight, fillSlots, { selectedNight = it })
        Text(CriteriaFactory.timelineNote(plan), color = muted, style = MaterialTheme.typography.bodySmall)
    }

    if (plan.visibilities.isNotEmpty()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val linkStyles = TextLinkStyles(
                    SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium),
                )
                // Target names in the gap explanation link to their rows: select, flash and scroll to the row.
                val explanation = buildAnnotatedString {
                    // Segments are plain text or links; each link's tag is "row-" plus the
                    // candidate index, and its style comes from linkStyles.
                    for (segment in CriteriaFactory.gapSegments(plan, horizonNights)) {
                        when (segment) {
                            is CriteriaFactory.Segment.Plain -> append(segment.text)
                            is CriteriaFactory.Segment.Link -> {
                                val candidate = segment.candidate
                                withLink(
                                    LinkAnnotation.Clickable("row-${candidate.index}", linkStyles) {
                                        // The row is selected even when jumpTarget finds no row
                                        // key; the flash and the scroll happen only when it finds
                                        // one.
                                        selectedRow = candidate.index
                                        val rowKey = jumpTarget(plan, candidate)
                                        if (rowKey != null) {
                                            // nextFlash is given the previous flash and the row
                                            // key; its result becomes the new flash, which
                                            // restarts the hold effect above.
                                            flash = nextFlash(flash, rowKey)
                                            // When no requester is stored for the key, the safe
                                            // call skips the scroll and the row stays where it is.
                                            scope.launch { rowRequesters[rowKey]?.bringIntoView() }
                                        }
                                    },
                                ) {
                                    append(segment.text)
                                }
                            }
                        }
                    }
                }
                Text(explanation, style = MaterialTheme.typography.bodyMedium)
                for (note in CriteriaFactory.bulletNotes(plan)) {
                    Text("\u2022  $note", color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The footnote gets the largest night number among the controller's selected nights, or null
    // when that list is empty.
    Text(
        CriteriaFactory.logFootnote(state.controller.getSelectedNightsList().maxOfOrNull { it.night }),
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )

    // The table, with its show-all toggle, is drawn only when there are entries to rank.
    if (ranked.isNotEmpty()) {
        RankedList(
            state, planner, plan, ranked,
            CriteriaFactory.showAllLabel(plan, showAll), onToggleShowAll = { showAll = !showAll },
            selectedRow, hoveredRow, flash,
            rowRequester = { rowRequesters[RecommenderJump(it)] }, onSelectRow = { selectedRow = it }, onHoverRow = { hoveredRow = it },
        )
    }

    // Each footnote is drawn as a medium-weight label in onSurface, a space, then its text in the
    // muted color.
    val footnotes = CriteriaFactory.footnotes(plan, horizonNights)
    if (footnotes.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            for (note in footnotes) {
                Text(
                    buildAnnotatedString {
                        withStyle(
                            SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium),
                        ) {
                            append(note.label)
                        }
                        append(" ")
                        append(note.text)
                    },
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * Draws a small swatch next to a muted legend label.
 */
@Composable
private fun LegendItem(label: String, swatch: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        swatch()
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Draws the recommendation table: a header, then one row per entry keyed by its session index,
 * shaded when hovered or selected, flashing when a link targets it, and ending in a Move button;
 * the show-all toggle and a list footnote follow the rows.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
private fun RankedList(
    state: ConfigTargets,
    planner: AnalysisController2,
    plan: ObservingProgram,
    entries: List<PlanRequest>,
    showAllLabel: String?,
    onToggleShowAll: () -> Unit,
    selectedRowIdx: Int?,
    hoveredRowIdx: Int?,
    flash: RecommenderFlash?,
    rowRequester: (Int) -> BringIntoViewRequester?,
    onSelectRow: (Int) -> Unit,
    onHoverRow: (Int?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        HeaderRow()
        HorizontalDivider()
        // The flash tint is the text-selection background, later composited over the row's base
        // color.
        val flashColor = LocalTextSelectionColors.current.backgroundColor
        for (entry in entries) {
            val id = entry.session.index
            // Keying on the session index keeps each row's animation state with its target when
            // the list grows, shrinks or reorders under the show-all toggle.
            key(id) {
                // Hovered and selected rows share the same shading, so a row can look highlighted
                // for either reason.
                val baseColor = if (hoveredRowIdx == id || selectedRowIdx == id) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    MaterialTheme.colorScheme.surface
                }
                // Per-row flash strength: 0 shows only the base color, 1 the full flash tint.
                val flashAmount = remember { Animatable(0f) }
                // Non-null only for the row the current flash names; a change in this token
                // restarts the effect below.
                val flashToken = flash?.takeIf { it.rowIdx == id }?.token
                // Plays the flash steps while this row is the flashed one, and fades out otherwise.
                LaunchedEffect(flashToken) {
                    if (flashToken == null) {
                        // Fades out over 140 ms only when some flash is still visible, so rows
                        // that never flashed do no work.
                        if (flashAmount.value > 0f) {
                            flashAmount.animateTo(0f, tween(140, easing = LinearOutSlowInEasing))
                        }
                        return@LaunchedEffect
                    }
                    // flashSteps starts from the current value, so a flash that begins mid-fade
                    // goes on from there; each animateTo suspends until done, so the steps play in
                    // order, and a change of key cancels the loop.
                    for (step in flashSteps(flashAmount.value)) {
                        flashAmount.animateTo(step.targetAlpha, tween(step.millis, easing = LinearOutSlowInEasing))
                    }
                }
                // Blends by flash strength: at 0 the base color, at 1 the tint over the base, and
                // at 0.5 halfway between them.
                val rowColor = lerp(baseColor, flashColor.compositeOver(baseColor), flashAmount.value)
                val rowModifier = Modifier.fillMaxWidth()
                // Hover enter and exit report the row to the parent, where the hovered row wins
                // over the selected one for the timeline fill; exit always reports null, not this
                // row. The padding sits inside the clickable area.
                Row(
                    modifier = (rowRequester(id)?.let { rowModifier.bringIntoViewRequester(it) } ?: rowModifier)
                        .background(rowColor)
                        .onPointerEvent(PointerEventType.Enter) { onHoverRow(id) }
                        .onPointerEvent(PointerEventType.Exit) { onHoverRow(null) }
                        .clickable { onSelectRow(id) }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The priority order counts as stated only when the session's
                    // targetPriorityOrder is non-null and non-empty; leavesNothingOpen is asked of
                    // the plan again for each row.
                    EntryCells(entry, !state.session.targetPriorityOrder.isNullOrEmpty(), CriteriaFactory.leavesNothingOpen(plan))
                    MoveButton(state, planner, entry)
                }
            }
        }
        showAllLabel?.let { label ->
            TextButton(onClick = onToggleShowAll, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text(label, style = MaterialTheme.typography.labelMedium)
            }
        }
        CriteriaFactory.listFootnote(plan)?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Weighted table cell: the weight sets its share of the row width, end aligns numeric columns
 * right, and header cells use the muted color.
 */
@Composable
private fun RowScope.Cell(text: String, weight: Float, end: Boolean = false, header: Boolean = false) {
    Text(
        text,
        modifier = Modifier.weight(weight).padding(horizontal = 6.dp),
        color = if (header) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Column titles, using the same weights as the entry cells, with a spacer as wide as the Move
 * column.
 */
@Composable
private fun HeaderRow() {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Cell("Planned target", columnWeights[0], header = true)
        Cell("Imaging time (next 30 nights)", columnWeights[1], end = true, header = true)
        Cell("When", columnWeights[2], header = true)
        Cell("Best airmass", columnWeights[3], end = true, header = true)
        Spacer(Modifier.width(minButtonWidth))
    }
}

/**
 * Fills the four columns of one entry; the first is a FlowRow, so badges wrap under the title when
 * the column is narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.EntryCells(entry: PlanRequest, priorityOrderStated: Boolean, setLeavesNothingOpen: Boolean) {
    FlowRow(
        modifier = Modifier.weight(columnWeights[0]).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(entry.session.title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        for (badge in CriteriaFactory.badges(entry)) {
            // The "suggested" badge gets the primary container colors; every other badge uses
            // surfaceVariant.
            val suggested = badge == "suggested"
            // Held as a lambda so the same chip can be drawn either by itself or inside the
            // tooltip.
            val chip: @Composable () -> Unit = {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (suggested) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ) {
                    Text(
                        badge,
                        modifier = Modifier.padding(horizontal = 6.dp),
                        color = if (suggested) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Only the "tied" badge carries a tooltip, and its text depends on whether a priority
            // order is stated.
            if (badge == "tied") {
                InfoTip(CriteriaFactory.tiedTooltip(priorityOrderStated)) { chip() }
            } else {
                chip()
            }
        }
    }
    // The imaging-time wording also depends on whether the set leaves nothing open.
    Cell(CriteriaFactory.imagingTime(entry, setLeavesNothingOpen), columnWeights[1], end = true)
    Cell(CriteriaFactory.whenText(entry), columnWeights[2])
    Cell(CriteriaFactory.airmassText(entry), columnWeights[3], end = true)
}

/** Shows "Active" for a target that already is, else a button that moves the planned target to Active. */
@Composable
private fun MoveButton(state: ConfigTargets, planner: AnalysisController2, entry: PlanRequest) {
    // Fixed-width box aligned to the end, so the label and the button sit under the spacer in the
    // header.
    Box(modifier = Modifier.width(minButtonWidth), contentAlignment = Alignment.CenterEnd) {
        // Looks up the target that matches this entry's session; when none is found the button is
        // disabled.
        val target = findCandidate(state, entry.session)
        if (target != null && target.status == TargetCategory.ACTIVE) {
            Text(
                "Active",
                modifier = Modifier.padding(end = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Disabled while any analysis is running; the click also checks that a target was
            // found before calling analyze with it.
            OutlinedButton(
                onClick = { if (target != null) planner.analyze(target) },
                modifier = Modifier.height(30.dp),
                enabled = target != null && planner.state != AnalysisController2.State.Running,
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Text("Move")
            }
        }
    }
}
