/*
 * Wires pointer handling for the sky view by starting four coroutines in one scope. Two references
 * are shared between them: a touch-tap flag passed to PointerInputLoop and DragGestureHandler, and
 * a cursor reference written by CursorUpdateJob and read by DragGestureHandler. TouchSelectionJob
 * turns each tap into an ordered list of Tappable hit tests, built from whichever editor,
 * selection, image cache, view model, plan, comparison and marker states are present when the tap
 * arrives, and hands that list to FramingState. While a placement editor exists, taps go to the
 * editor instead. CursorUpdateJob watches every pointer event to keep the cursor position current
 * and turns scroll events into zoom at the pointer.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.b.c.a
import androidx.compose.d.bJ
import androidx.compose.e.g.e
import androidx.compose.e.j.d.p
import com.taldarix.nightfront.skymap.DragMode2
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.skymap.SkyUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state holders rather than their values, so the jobs can read the current editor,
 * selection and layers each time an event arrives.
 */
internal class SelectionLauncher(
    private val pointerInputScope: androidx.compose.e.j.d.I,
    private val framing: FramingState,
    private val editorState: bJ<PlacementEditor?>,
    private val selectionState: bJ<SelectionModel?>,
    private val imageCacheState: bJ<SkyImageCache?>,
    private val viewModelState: bJ<SkyViewModel?>,
    private val planState: bJ<ObservingPlan?>,
    private val comparisonState: bJ<ComparisonProposal?>,
    private val markerState: bJ<MarkerLayer?>,
) {
    /**
     * Launches the pointer jobs into [scope] in this order: click detector, drag handler,
     * tap handler, cursor updater.
     */
    fun runSuspend(scope: CoroutineScope) {
        // Created on each call and passed only to the click loop and the drag handler, so separate
        // calls never share it.
        val touchTapActive = Ref.BooleanRef()
        // Stays null until CursorUpdateCollector sees an event of kind p.a.b().
        val currentCursor = Ref.ObjectRef<e?>()
        scope.launch { PointerInputLoop(pointerInputScope, touchTapActive).runInScope(this) }
        scope.launch { DragGestureHandler(pointerInputScope, framing, currentCursor, editorState, selectionState, touchTapActive).runSuspend(this) }
        // This job gets neither shared reference, so tap selection does not depend on the drag
        // handler's flag or the cursor.
        scope.launch { TouchSelectionJob(pointerInputScope, framing, editorState, selectionState, imageCacheState, viewModelState, planState, comparisonState, markerState).runSuspend(this) }
        scope.launch { CursorUpdateJob(pointerInputScope, framing, currentCursor).runSuspend(this) }
    }

    /**
     * Performs tap-driven selection. The state holders are passed through to handleTouch unchanged
     * and are read again on every tap.
     */
    internal class TouchSelectionJob(
        private val pointerInputScope: androidx.compose.e.j.d.I,
        private val framing: FramingState,
        private val editorState: bJ<PlacementEditor?>,
        private val selectionState: bJ<SelectionModel?>,
        private val imageCacheState: bJ<SkyImageCache?>,
        private val viewModelState: bJ<SkyViewModel?>,
        private val planState: bJ<ObservingPlan?>,
        private val comparisonState: bJ<ComparisonProposal?>,
        private val markerState: bJ<MarkerLayer?>,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            // Both trackers live for the whole loop, so their state carries from one tap to the
            // next until handleTouch resets them. dragRegistry feeds gallery selection and
            // tapDetector feeds the locked-selection path.
            val dragRegistry = TapDetector()
            val tapDetector = TapDetector()
            // Read once at start, so later changes to TapHelper.clickInterval are not seen by this
            // loop.
            val clickTimeoutMs = TapHelper.clickInterval
            // Computed once through pointerInputScope and passed unchanged to both the gallery
            // path and the locked-tap path.
            val viewportPx = pointerInputScope.a(androidx.compose.e.x.h.d(8)).toDouble()
            pointerInputScope.a(null, null, null) { pointerEvent: e ->
                handleTouch(dragRegistry, tapDetector, framing, clickTimeoutMs, viewportPx, editorState, selectionState, imageCacheState,
                    viewModelState, planState, comparisonState, markerState, pointerEvent)
            }
        }

        companion object {
            /**
             * Calls setQuery even on a miss, so a tap that finds no label near the point clears
             * the query with null. It returns false on a miss or when there is no projection.
             */
            private fun selectTargetAt(framing: FramingState, comparison: ComparisonProposal, selection: SelectionModel, x: Double, y: Double): Boolean {
                val projection = framing.projection
                val result = projection?.let { SnapshotBuilder.nearestLabel(it, comparison, x, y) }
                selection.setQuery(result?.designation)
                return result != null
            }

            /**
             * Passes the locked target's cached tappables, if any, to SkyUtil.findNearest. A miss
             * leaves selectedObject unchanged.
             */
            private fun selectSkyObjectAt(framing: FramingState, plan: ObservingPlan, selectionState: bJ<SelectionModel?>, x: Double, y: Double): Boolean {
                val projection = framing.projection
                val nearest = projection?.let { SkyUtil.findNearest(it, plan, x, y, selectionState.currentSelection()?.lockedTarget?.cachedTappables) }
                nearest?.let { framing.selectedObject = it.catalogObject }
                return nearest != null
            }

            /**
             * On a hit it clears selectedObject before forwarding the marker to onClick, so the
             * marker handler runs with no object selected.
             */
            private fun selectCatalogObjectAt(framing: FramingState, markers: MarkerLayer, selectionState: bJ<SelectionModel?>, x: Double, y: Double): Boolean {
                val projection = framing.projection
                val nearest = projection?.let { MarkerHitTester.findMarkerAt(it, markers, selectionState.currentSelection(), x, y) }
                nearest?.let {
                    framing.selectedObject = null
                    markers.onClick(it)
                }
                return nearest != null
            }

            /**
             * Returns trySelectAt's result over the gallery entries that filterEntries keeps.
             */
            private fun dragAt(framing: FramingState, imageCache: SkyImageCache, x: Double, y: Double): Boolean = framing.trySelectAt(x, y, filterEntries(framing, imageCache))

            /**
             * Only a hit changes selectedObject; a miss keeps the previous one.
             */
            private fun selectPointObjectAt(viewModel: SkyViewModel, framing: FramingState, x: Double, y: Double): Boolean {
                val found = viewModel.findObjectAt(x, y)
                return if (found != null) {
                    framing.selectedObject = found
                    true
                } else {
                    false
                }
            }

            // An offset packs x in its high 32 bits and y in its low 32 bits.
            private fun applyTapSelection(framing: FramingState, tapOffset: e, list: List<Tappable>): Boolean =
                framing.handleTap(
                    Float.fromBits((tapOffset.a() shr 32).toInt()).toDouble(),
                    Float.fromBits((tapOffset.a() and 0xffffffffL).toInt()).toDouble(),
                    list,
                    true,
                )

            /**
             * Routes one tap by priority. The editor comes first. Next, when there is no selection
             * and multi-select is on, come gallery entries. Last comes the tappable list, given to
             * handleTap directly or through TapHelper.consumeTap when a selection exists.
             */
            private fun handleTouch(
                dragRegistry: TapDetector,
                tapDetector: TapDetector,
                framing: FramingState,
                availableDrag: Long,
                viewportPx: Double,
                editorState: bJ<PlacementEditor?>,
                selectionState: bJ<SelectionModel?>,
                imageCacheState: bJ<SkyImageCache?>,
                viewModelState: bJ<SkyViewModel?>,
                planState: bJ<ObservingPlan?>,
                comparisonState: bJ<ComparisonProposal?>,
                markerState: bJ<MarkerLayer?>,
                pointerEvent: e,
            ) {
                val editor = editorState.currentEditor()
                if (editor != null) {
                    // Both trackers are cleared so that state gathered before editing does not
                    // carry into later taps.
                    dragRegistry.reset()
                    tapDetector.reset()
                    // Touch pin placement: a tap places the pin.
                    val projection = framing.projection
                    // In any mode other than PIN, or without a projection, the tap is used up and
                    // selects nothing.
                    if (projection != null && editor.placement.mode == DragMode2.PIN) {
                        val x = Float.fromBits((pointerEvent.a() shr 32).toInt()).toDouble()
                        editor.pinOnImage(projection, x, Float.fromBits((pointerEvent.a() and 0xffffffffL).toInt()).toDouble(), framing.showConstellations)
                    }
                    return
                }
                // Read once for this tap; the Tappables built below capture this value.
                val hasSelection = selectionState.currentSelection() != null
                val imageCache = imageCacheState.currentImageCache()
                val viewModel = viewModelState.currentViewModel()
                val plan = planState.rememberSkyUnit()
                // tapDetector serves only the locked-selection path, so it is cleared whenever
                // there is no selection.
                if (!hasSelection) tapDetector.reset()

                // Without a selection, a hit on a gallery entry consumes the tap.
                if (hasSelection) {
                    // With a selection, gallery tracking is dropped.
                    dragRegistry.reset()
                } else if (imageCache != null && framing.multiSelectMode) {
                    val x = Float.fromBits((pointerEvent.a() shr 32).toInt()).toDouble()
                    val y = Float.fromBits((pointerEvent.a() and 0xffffffffL).toInt()).toDouble()
                    // The timestamp is System.nanoTime converted to milliseconds, which is
                    // monotonic and unaffected by wall-clock changes.
                    if (TapHelper.selectGalleryEntry(framing, dragRegistry, x, y, System.nanoTime() / 1_000_000, filterEntries(framing, imageCache), availableDrag, viewportPx)) {
                        return
                    }
                }

                // Built fresh for each tap in a fixed order: comparison target, plan object,
                // marker, gallery entry, view-model object. Each entry is added only when its
                // state is present.
                val tappables =
                    buildList {
                        val comparison = comparisonState.currentComparison()
                        val selection = selectionState.currentSelection()
                        // Checks selection for null even though hasSelection is true, because the
                        // state is read again here.
                        if (hasSelection && comparison != null && selection != null) {
                            add(Tappable { x, y -> selectTargetAt(framing, comparison, selection, x, y) })
                        }
                        if (plan != null) {
                            add(Tappable { x, y -> selectSkyObjectAt(framing, plan, selectionState, x, y) })
                        }
                        // Markers are only hit-tested while a selection is active.
                        val markers = markerState.currentMarkers()
                        if (hasSelection && markers != null) {
                            add(Tappable { x, y -> selectCatalogObjectAt(framing, markers, selectionState, x, y) })
                        }
                        // Uses the same condition as the gallery check above, so it is reached
                        // only when selectGalleryEntry did not consume the tap.
                        if (!hasSelection && imageCache != null && framing.multiSelectMode) {
                            add(Tappable { x, y -> dragAt(framing, imageCache, x, y) })
                        }
                        if (viewModel != null && framing.followTarget) {
                            add(Tappable { x, y -> selectPointObjectAt(viewModel, framing, x, y) })
                        }
                    }
                val lockedSelection = selectionState.currentSelection()
                val x = Float.fromBits((pointerEvent.a() shr 32).toInt()).toDouble()
                val y = Float.fromBits((pointerEvent.a() and 0xffffffffL).toInt()).toDouble()
                // On this branch handleTap receives hasSelection, which is false unless a
                // selection appeared after hasSelection was read.
                if (lockedSelection == null) {
                    framing.handleTap(x, y, tappables, hasSelection)
                } else {
                    (TapHelper).consumeTap(lockedSelection, framing.projection, tapDetector, x, y, System.nanoTime() / 1_000_000, availableDrag, viewportPx) {
                        // applyTapSelection decodes the coordinates again from pointerEvent and
                        // always passes true, because a selection exists on this path.
                        applyTapSelection(framing, pointerEvent, tappables)
                    }
                }
            }
        }
    }

    internal class CursorUpdateJob(
        private val pointerInputScope: androidx.compose.e.j.d.I,
        private val framing: FramingState,
        private val currentCursor: Ref.ObjectRef<e?>,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            // Hands the collector's runSuspend to pointerInputScope as the event-reading block;
            // the scope parameter is not used.
            pointerInputScope.a(CursorUpdateCollector(currentCursor, framing)::runSuspend)
        }

        internal class CursorUpdateCollector(
            private val currentCursor: Ref.ObjectRef<e?>,
            private val framing: FramingState,
        ) {
            suspend fun runSuspend(eventScope: androidx.compose.e.j.d.a) {
                // Runs one pass for each value that eventScope.a() returns, and ends only by
                // cancellation or an exception.
                while (true) {
                    val pointerEvent = eventScope.a()
                    // currentCursor changes only on events of kind p.a.b(); events of other kinds
                    // leave the last value for DragGestureHandler.
                    if (pointerEvent.e() == p.a.b()) {
                        currentCursor.element = pointerEvent.a().firstOrNull()?.c()
                    }
                    // Unlike currentCursor, cursorPosition is written on every event. It is set to
                    // null on p.a.f() events or when the event has no changes.
                    val raw = if (pointerEvent.e() == p.a.f()) null else pointerEvent.a().firstOrNull()?.c()
                    framing.cursorPosition = raw
                    if (pointerEvent.e() == p.a.g()) {
                        // An empty change list skips both the zoom and the loop over changes
                        // below.
                        val scrollChange = pointerEvent.a().firstOrNull() ?: continue
                        // Only the low half of scrollChange.i() is decoded, as dy; the high half
                        // is not used.
                        val dy = Float.fromBits((scrollChange.i().a() and 0xffffffffL).toInt())
                        val pointerX = Float.fromBits((scrollChange.c().a() shr 32).toInt()).toDouble()
                        val pointerY = Float.fromBits((scrollChange.c().a() and 0xffffffffL).toInt()).toDouble()
                        framing.zoomAt(dy, pointerX, pointerY)
                        // Calls m() on every change in the event, not only on the first one used
                        // for the zoom.
                        pointerEvent.a().forEach { it.m() }
                    }
                }
            }
        }
    }
}
