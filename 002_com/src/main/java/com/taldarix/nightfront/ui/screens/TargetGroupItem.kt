/*
 * Renders one entry of a lazy list of target groups, picking between two card layouts. For the
 * item at `index` it takes the group's first form as its representative and derives from it a
 * lookup key, project line, optional type badge and optional drag handle. It also builds a row
 * modifier from the shared `selectedKey` and the `snapScroller`. Forms with `hasPhone` go to
 * `showFilters`, and all others go to `TargetCard` with remembered predictions and callback
 * holders. One `renderGroup` call is made per list item, and every call shares the same
 * `selectedKey`, `outcomeState` and scroller.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.taldarix.nightfront.app.TargetFilters
import com.taldarix.nightfront.app.TargetLabels
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.CycleHint
import com.taldarix.nightfront.ui.PlannedFrames
import com.taldarix.nightfront.ui.SeasonPlanner
import com.taldarix.nightfront.ui.TargetPrediction
import com.taldarix.nightfront.ui.TransitSummary
import com.taldarix.nightfront.ui.components.DayRowData
import com.taldarix.nightfront.ui.components.SnapScroller
import com.taldarix.nightfront.ui.components.applyDragOffset
import java.time.Instant
import java.time.LocalDate

/**
 * Holds the inputs common to every item so that `renderGroup` only needs the item index;
 * `groupKeys.size` serves as the item count for the drag offset.
 */
class TargetGroupItem(
    private val groups: List<List<BookingForm>>,
    private val selectedLabel: (BookingForm) -> Pair<() -> Unit, () -> Unit>,
    private val state: AnalysisState,
    private val isSelected: (BookingForm) -> Boolean,
    private val showColumns: Boolean,
    private val onSelect: (String) -> Unit,
    private val snapScroller: SnapScroller,
    private val groupKeys: List<String>,
    private val dragStart: Long,
    private val mapState: State<Map<String, String?>>,
    private val selectedKey: MutableState<String>,
    private val listA: List<SkyEvent>,
    private val listB: List<SkyEvent>,
    private val altitudeBound: Double,
    private val selectedDate: LocalDate,
    private val dayRow: DayRowData,
    private val callbacks: SkyFrameCallbacks,
    private val labels: Map<String, String?>,
    private val outcomeState: MutableState<TransitScheduleOutcome?>,
) {
    /**
     * Builds the item's modifier chain first, then emits a single Box whose content is one of the
     * two card layouts.
     */
    @Composable
    fun renderGroup(group: LazyItemScope, index: Int) {
        // `index` must be within `groups`, or the lookup throws `IndexOutOfBoundsException`.
        val groupUis = groups[index]
        // Throws `NoSuchElementException` on an empty group; the first form stands for the whole
        // group in key, selection and badge decisions.
        val primaryUi = groupUis.first()
        // The returned pair is split positionally: the first callback becomes `openNamePicker`,
        // the second `selectTargetName`, in both layouts.
        val (openNamePicker, selectTargetName) = selectedLabel(primaryUi)
        // Falls back to the name when `checkOut` is null, e.g. `checkOut` null and name "M31" give
        // key "M31"; the same key drives the project line, border and click dispatcher.
        val key = primaryUi.checkOut ?: primaryUi.name
        // Reading `mapState.value` during composition subscribes this item, so a change to the map
        // recomposes it.
        val projectLabel = state.projectLines.lineFor(key, mapState.value[key])
        val selected = isSelected(primaryUi)
        // The badge exists only for selected groups; `isComet` is true whenever `motion` is
        // non-null, and `isNonSiderealMoving` is always passed as true.
        val badgeLabel = if (selected) {
            TargetLabels.formatTypeLabel(
                isComet = primaryUi.motion != null,
                motionKind = primaryUi.motion?.kind,
                isNonSiderealMoving = true,
            )
        } else null
        // Drag handle, only shown in column mode for groups that are not selected.
        val snapScrollTo: (@Composable () -> Unit)? = if (showColumns && !selected) {
            { TargetDragHandle(snapScroller, index, groupKeys, state, primaryUi) }
        } else null
        // Keyed on `onSelect` and `key`, so the same dispatcher instance survives recompositions
        // until either changes.
        val onClick = remember(onSelect, key) { TargetCallbackDispatcher(onSelect, key) }
        // Outlined only when this item's key matches the shared `selectedKey`; otherwise the chain
        // starts from a bare Modifier.
        var rowModifier = if (selectedKey.value == key) {
            Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
        } else Modifier
        if (showColumns) {
            // The column currently held by the scroller is drawn above its neighbours.
            val isVisibleColumn = snapScroller.selectedIndex == index
            // The layer applier is remembered per scroller and index so its instance stays stable;
            // the drag offset receives the item count and `dragStart`.
            rowModifier = rowModifier
                .zIndex(if (isVisibleColumn) 1f else 0f)
                .graphicsLayer(remember(snapScroller, index) { TargetSelectionApplier(snapScroller, index) })
                .applyDragOffset(snapScroller, index, groupKeys.size, dragStart)
        }
        Box(
            modifier = rowModifier,
        ) {
            // `hasPhone` alone decides the layout; both branches receive the same handle, name
            // callbacks, project line and click dispatcher.
            if (primaryUi.hasPhone) {
                showFilters(
                    state = state,
                    group = groupUis,
                    listA = listA,
                    listB = listB,
                    location = state.location,
                    twilight = state.twilight,
                    altitudeLimit = state.altitudeLimit,
                    altitudeBound = altitudeBound,
                    selectedDate = selectedDate,
                    dayRow = dayRow,
                    horizon = state.horizon,
                    snapScrollTo = snapScrollTo,
                    openNamePicker = openNamePicker,
                    selectTargetName = selectTargetName,
                    callbacks = callbacks,
                    showCycleHints = state.showCycleCount,
                    projectLine = projectLabel,
                    onSelect = onClick,
                    scheduleSummary = labels[SeasonPlanner.displayName(groupUis)],
                    typeLabel = badgeLabel,
                )
            } else {
                // Everything below feeds `TargetCard`, mostly from `state`.
                val target = primaryUi
                val targetMotion = target.motion
                // The prediction is recomputed only when one of the listed keys changes, not on
                // every recomposition; it may be null, which switches off several features below.
                val averageDate = remember(
                    targetMotion,
                    target.color,
                    target.label,
                    dayRow.date,
                    state.location,
                    state.twilight,
                    state.venus,
                    state.plannerDate,
                ) { TargetPrediction.Factory.createFromTarget(target, state, dayRow.date) }
                // Used only as a `remember` key, so changing `tailOffset` rebuilds the planned
                // frames.
                val predictedCulmination = target.tailOffset
                // Rebuilt when the prediction, `tailOffset`, row date, `venus` or `optics` change.
                val plannedTail = remember(
                    averageDate,
                    predictedCulmination,
                    dayRow.date,
                    state.venus,
                    state.optics,
                ) {
                    PlannedFrames.Factory.buildHint(
                        target = target,
                        state = state,
                        averageDate = averageDate,
                        selectedDate = dayRow.date,
                    )
                }
                // A per-target error holder, reset to null whenever `target` changes; its current
                // value is passed as `fromDate`, and the holder itself goes to `TargetTextLoader`.
                val notesError: MutableState<String?> = remember(target) { mutableStateOf(null) }
                val themeName = state.scrollState
                // A bound reference to `state.updateTarget`, kept stable until `state` changes.
                val updateTarget = remember(state) { state::updateTarget }
                val locationInput = state.location
                val twilight = state.twilight
                val altitudeLimit = state.altitudeLimit
                val horizon = state.horizon
                val fromDate = notesError.value
                val schedulingPass = state.isTargetActive(target)
                val cycle = state.showCycleCount
                val scheduleSummary = labels[SeasonPlanner.displayName(groupUis)]
                // `Instant.now()` is read on each recomposition, so the summary reflects the time
                // of the latest composition; coordinates are passed as dec then ra.
                val transitSummary = TransitSummary.format(
                    target.id,
                    state.displaySettings,
                    Instant.now().epochSecond,
                    resolveZoneId(state.location),
                    TargetFilters.coordinates(target.dec, target.ra),
                )
                // A window label is only produced when a prediction exists.
                val averageLabel = if (averageDate != null) {
                    TargetPrediction.Factory.describeKind(state.windowLabelFor(target))
                } else null
                val targetNote = state.targetNotes[target.id]
                // Null when there is no prediction, so the card gets no refresh action in that
                // case.
                val refreshTarget = if (averageDate == null) null else remember(state, target) {
                    TargetRefresher(state, target)
                }
                // Not remembered, so it is recreated on every recomposition.
                val cycleHint = CycleHint.FilterApplier.create(target, state.cycleSettings)
                // Scheduling is only offered when a prediction exists and nothing is pending.
                val hintLauncher = if (averageDate != null && state.pendingSelection == null) {
                    // Passes the shared `outcomeState` so the launcher can publish a scheduling
                    // outcome visible outside this item.
                    remember(state, target) { TargetStateLoader(state, target, outcomeState) }
                } else null
                // Arguments are positional, so their order must match `TargetCard`'s parameters;
                // each callback holder is remembered on `state` and `target` (the text loader also
                // on `notesError`) and is recreated when any of them changes.
                TargetCard(
                    target,
                    themeName,
                    listA,
                    listB,
                    updateTarget,
                    locationInput,
                    twilight,
                    altitudeLimit,
                    altitudeBound,
                    selectedDate,
                    dayRow,
                    horizon,
                    remember(state, target) { TargetToggler(state, target) },
                    remember(state, target) { TargetConfigLoader(state, target) },
                    remember(notesError, state, target) { TargetTextLoader(state, target, notesError) },
                    fromDate,
                    schedulingPass,
                    remember(state, target) { TargetsRefresher(state, target) },
                    snapScrollTo,
                    remember(state, target) { TargetFlagSetter(state, target) },
                    remember(state, target) { TargetNameDescriber(state, target) },
                    openNamePicker,
                    selectTargetName,
                    callbacks,
                    cycle,
                    projectLabel,
                    onClick,
                    transitSummary,
                    scheduleSummary,
                    averageDate,
                    averageLabel,
                    targetNote,
                    refreshTarget,
                    plannedTail,
                    remember(state, target) { TargetNameResolver(state, target) },
                    remember(state, target) { AlternateNameResolver(state, target) },
                    cycleHint,
                    hintLauncher,
                    badgeLabel,
                )
            }
        }
    }
}
