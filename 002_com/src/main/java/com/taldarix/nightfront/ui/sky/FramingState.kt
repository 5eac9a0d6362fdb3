package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.skymap.CoordinateFormatter
import com.taldarix.nightfront.skymap.MapGeometry
import com.taldarix.nightfront.skymap.PostStatus
import com.taldarix.nightfront.skymap.SizeCalculator
import com.taldarix.nightfront.skymap.SkyObjectLookup

/**
 * View state of the sky framing screen: projection, layer toggles, selection,
 * gallery filters and the programmatic view requests (`centerOn`, `jumpTo`).
 */
internal class FramingState(
    ra: Double = 315.0,
    dec: Double = 45.0,
    fieldDeg: Double = 40.0,
    surveyId: String? = null,
) {
    // The current projection; null until the first sizing (see [panTo]).
    var projection by mutableStateOf<SkyView?>(null)
        private set

    // The requested view center and field, kept in step with the projection.
    var ra = ra
        private set
    var dec = dec
        private set
    var fieldDeg = fieldDeg
        private set

    var surveyId by mutableStateOf(surveyId)
    var showStars by mutableStateOf(true)
    var showNebulae by mutableStateOf(false)
    var showConstellations by mutableStateOf(true)
    var showLabels by mutableStateOf(true)
    var showGrid by mutableStateOf(true)
    var showPlanets by mutableStateOf(false)
    var showHorizon by mutableStateOf(true)
    var showAtmosphere by mutableStateOf(true)
    var showMilkyWay by mutableStateOf(true)
    var showDeepSky by mutableStateOf(true)

    /** The pointer position over the map, or null. */
    var cursorPosition: Offset? by mutableStateOf(null)

    /** The formatted sky position under the cursor; null without a projection
     *  or cursor, off the map, or where the projection has no point. */
    fun findNameAtCursor(): String? {
        val view = projection ?: return null
        val position = cursorPosition ?: return null
        // A point exactly on the right or bottom edge still counts as on the map.
        if (
            position.x < 0 || position.y < 0 || position.x > view.widthPx ||
            position.y > view.heightPx
        ) {
            return null
        }
        val point = view.unproject(position.x.toDouble(), position.y.toDouble())
            ?: return null
        return CoordinateFormatter.formatPosition(point.ra, point.dec)
    }

    // Opt-in, default off.
    var followTarget by mutableStateOf(false)

    // Multi-select is on by default; changing it drops the current match set.
    private var multiSelectModeState by mutableStateOf(true)
    var multiSelectMode: Boolean
        get() = multiSelectModeState
        set(value) {
            // Compared before assigning, so re-setting the same value keeps the match set.
            if (value != multiSelectModeState) matches = emptyList()
            multiSelectModeState = value
        }

    // Changing the mode drops the match set; switching back to MAP with a
    // selected name also clears the selected object.
    private var modeState by mutableStateOf(ViewMode.MAP)
    var mode: ViewMode
        get() = modeState
        set(value) {
            if (value != modeState) matches = emptyList()
            // Both comparisons run against the old mode, so this must stay before modeState is
            // assigned.
            if (value == ViewMode.MAP && value != modeState && selectedNameState != null) {
                selectedObjectState = null
            }
            modeState = value
        }

    // Setting a name drops the match set, and a non-null name clears the
    // selected object.
    private var selectedNameState by mutableStateOf<String?>(null)
    var selectedName: String?
        get() = selectedNameState
        set(value) {
            // This runs even when the name is unchanged, so re-selecting the same name also drops
            // the set.
            matches = emptyList()
            if (value != null) selectedObjectState = null
            selectedNameState = value
        }
    var matches by mutableStateOf<List<String>>(emptyList())
        private set

    /** The selected name's position within [matches], for the sheet. */
    val displayLabel: String?
        get() = GalleryText.stackHint(matches, selectedName)

    /** The checked filter labels; EMPTY means no filter. Changing them drops
     *  the match set. */
    private var filtersState by mutableStateOf(setOf<String>())
    var filters: Set<String>
        get() = filtersState
        set(value) {
            if (value != filtersState) matches = emptyList()
            filtersState = value
        }

    fun clearFilters() { filters = emptySet() }

    /** Display name per label, looked up by [labelResolver]. */
    var labelMap by mutableStateOf<Map<String, String>>(emptyMap())

    fun labelResolver(): ((String) -> String?) {
        // The map is captured at call time, so the returned lambda does not see later labelMap
        // changes.
        val labels = labelMap
        return { labels[it] }
    }

    /** Whether the map is in gallery view. */
    var galleryActive by mutableStateOf(false)

    /** Toggles gallery view: off when it is on, otherwise on only when some
     *  of [entries] match the filters. */
    fun refreshGalleryActive(entries: List<com.taldarix.nightfront.skymap.GalleryEntry>) {
        // An active gallery is always turned off here, whether or not the entries match.
        galleryActive = if (galleryActive) false
        else
            com.taldarix.nightfront.skymap.GalleryGrouping.hasMatching(
                entries,
                filters,
                placementOnly = true,
                labelResolver(),
            )
    }

    /** Turns an active gallery off once the filters no longer match
     *  [entries]. */
    fun dropGalleryActiveIfMismatch(
        entries: List<com.taldarix.nightfront.skymap.GalleryEntry>,
    ) {
        if (galleryActive &&
            !com.taldarix.nightfront.skymap.GalleryGrouping.hasMatching(
                entries,
                filters,
                placementOnly = true,
                labelResolver(),
            )
        ) {
            galleryActive = false
        }
    }

    /** Updates [filters] with the filter [text], against the labels grouped
     *  from [entries]. */
    fun applyFilterText(
        entries: List<com.taldarix.nightfront.skymap.GalleryEntry>,
        text: String,
    ) {
        val all = com.taldarix.nightfront.skymap.GalleryGrouping
            .groupLabels(entries, labelResolver()).values.toSet()
        filters = com.taldarix.nightfront.skymap.GalleryGrouping
            .toggleLabel(filters, text, all)
    }

    var submissionState by mutableStateOf(PostStatus.POSTED)

    val viewport = androidx.compose.foundation.lazy.grid.LazyGridState()

    var overlay by mutableStateOf(SkyFrameStatus.EMPTY)

    /** The open configs' bookings the map draws, and why the last tap on one did not show its target. */
    var bookings by mutableStateOf<List<Comparison>>(emptyList())
    var bookingNote by mutableStateOf<String?>(null)

    // The field-of-view override; see [effectiveFov].
    private var fovOverride = 0.0

    fun updateFovOverride(fov: Double) {
        fovOverride = fov
    }

    /** The field-of-view override applied in FRAME mode, and in MAP mode when a
     *  name or object is selected — otherwise 0. Side-effect-free. */
    val effectiveFov: Double
        get() = when {
            mode == ViewMode.FRAME -> fovOverride
            mode == ViewMode.MAP && (selectedName != null || selectedObject != null) ->
                fovOverride
            else -> 0.0
        }

    fun panTo(width: Double, height: Double) {
        // Ignore degenerate or non-finite sizes, and a resize to the same size.
        if (width < MIN_MAP_SIZE || height < MIN_MAP_SIZE ||
            !width.isFinite() || !height.isFinite()
        ) return
        val current = projection
        // A same-size resize returns before applyProjection, so a pending jump stays pending.
        if (current != null && current.widthPx == width && current.heightPx == height) {
            return
        }
        // A resize of an existing view rescales it; the first sizing builds the
        // view from the requested ra/dec/fieldDeg.
        val next = if (current != null) {
            MapGeometry.scaleAbout(current, width, height)
        } else {
            val base = SkyView.create(ra, dec, fieldDeg, width, height)
            val fov = effectiveFov
            // Recenter only when a pending jump set the view and a field
            // override applies.
            val next = if (centerPending && fov > 0) {
                MapGeometry.recenterAt(base, ra, dec, fov)
            } else { base }
            next
        }
        applyProjection(next, force = true)
    }

    /** A pan shifting the view by a screen-pixel drag ([dx], [dy]). No-op
     *  before the view is sized. */
    fun shiftBy(dx: Double, dy: Double) {
        val view = projection ?: return
        applyProjection(MapGeometry.shift(view, dx, dy))
    }

    /** A pinch zooming by [pinchScale] about the screen point ([cx], [cy]);
     *  no-op when the resulting step factor is 1. */
    fun zoomAt(pinchScale: Float, cx: Double, cy: Double) {
        val view = projection ?: return
        val factor = MapGeometry.zoomStep(pinchScale)
        // An identity step makes no applyProjection call, which would otherwise drop matches
        // whenever the resulting view differs.
        if (factor == 1.0) return
        applyProjection(MapGeometry.zoomKeepingPoint(view, factor, cx, cy))
    }

    /** One zoom step about the view: zooming in scales the field of view by
     *  0.64, zooming out by 1.5625. Before the first sizing it adjusts the
     *  deferred fieldDeg instead. */
    fun stepZoom(zoomIn: Boolean) {
        val view = projection
        if (view == null) {
            // Not sized yet -> adjust the deferred inputs; the first sizing
            // (panTo) rebuilds from these.
            fieldDeg *= if (zoomIn) 0.64 else 1.5625
            return
        }
        applyProjection(
            MapGeometry.applyZoom(
                view,
                if (zoomIn) 0.64 else 1.5625,
                effectiveFov,
            ),
        )
    }

    /** Zooms fully out: the projection is replaced with a maximum-field copy,
     *  or, with a field override active, scaled by the same ratio under that
     *  override. Before the first sizing it sets the deferred fieldDeg. */
    fun zoomToFull() {
        val view = projection
        if (view == null) {
            // The infinite field is stored as is and passed to SkyView.factory at the first
            // sizing.
            fieldDeg = Double.POSITIVE_INFINITY
            return
        }
        val full = view.withFieldOfView(Double.POSITIVE_INFINITY)
        val fov = effectiveFov
        applyProjection(
            if (fov == 0.0) full
            else MapGeometry.applyZoom(
                view,
                full.fieldDeg / view.fieldDeg,
                fov,
            ),
        )
    }

    var target by mutableStateOf<SkyObjectLookup.Result?>(null)
        private set

    // Bumped on every centerOn, even a repeat of the same target.
    var syncCount by mutableStateOf(0)
        private set

    // True once per new centerOn, and only while a target is set.
    private var lastSyncCount = 0
    /**
     * This consumes the bump even when target is null, so a cleared target yields false once and
     * not again.
     */
    fun hasNewSync(): Boolean {
        if (syncCount == lastSyncCount) return false
        lastSyncCount = syncCount
        return target != null
    }

    fun clearTarget() {
        target = null
    }

    // Setting a non-null object outside FRAME mode drops the match set and
    // the selected name.
    private var selectedObjectState by mutableStateOf<CatalogObject?>(null)
    var selectedObject: CatalogObject?
        get() = selectedObjectState
        set(value) {
            // In FRAME mode an object can be selected while the name and match set are kept.
            if (value != null && modeState != ViewMode.FRAME) {
                matches = emptyList()
                selectedNameState = null
            }
            selectedObjectState = value
        }

    // Selects [label] (null clears it), dropping the match set.
    fun selectLabel(label: String?) {
        selectedName = label
    }

    // Selects the catalog label at a tap: the nearest one, or the next in the
    // set when a match set already exists.
    fun selectAt(
        latitude: Double,
        longitude: Double,
        entries: List<com.taldarix.nightfront.skymap.GalleryEntry>,
    ) {
        val view = projection ?: return
        val found =
            com.taldarix.nightfront.skymap.CatalogMatcher.idsCoveringPoint(
                view, entries, latitude, longitude,
            )
        selectedNameState = if (matches.isEmpty()) found.firstOrNull()
        else com.taldarix.nightfront.skymap.CatalogMatcher.nextId(
            found, selectedNameState,
        )
        // A single hit is selected without forming a set, so the next tap starts from the nearest
        // label again.
        matches = if (found.size > 1) found else emptyList()
        if (selectedNameState != null) selectedObjectState = null
    }

    /** The tap cascade's first tier: true if any drawn layer took the gesture.
     *  Otherwise the selected object is cleared, and the selected name too
     *  unless [keepSelectedName]. */
    fun handleTap(
        latitude: Double,
        longitude: Double,
        taps: List<Tappable>,
        keepSelectedName: Boolean,
    ): Boolean {
        for (tappable in taps) {
            if (tappable.tap(latitude, longitude)) {
                return true
            }
        }
        // Going through the setters drops the match set as well.
        if (!keepSelectedName) selectedName = null
        selectedObject = null
        return false
    }

    /** True when a tap would land on a catalog label, which is then selected
     *  through [selectAt]. */
    fun trySelectAt(
        latitude: Double,
        longitude: Double,
        entries: List<com.taldarix.nightfront.skymap.GalleryEntry>,
    ): Boolean {
        val view = projection ?: return false
        return com.taldarix.nightfront.skymap.CatalogMatcher.idsCoveringPoint(
            view, entries, latitude, longitude,
        ).isNotEmpty()
            .also { hit -> if (hit) selectAt(latitude, longitude, entries) }
    }

    /** Switches to MAP mode and jumps to [ra]/[dec] (see [jumpTo]). */
    fun jumpToOnMap(ra: Double, dec: Double, sizeDeg: Double) {
        // The mode is set first so the MAP rule of effectiveFov applies to the jump's recentering.
        mode = ViewMode.MAP
        jumpTo(ra, dec, sizeDeg)
    }

    /** A jump to [ra]/[dec] (degrees); a finite positive [sizeDeg] sets the
     *  field to 1.6 times it, otherwise the current field is kept. No-op on a
     *  non-finite or out-of-range coordinate; deferred before the first
     *  sizing. */
    fun jumpTo(ra: Double, dec: Double, sizeDeg: Double) {
        // dec must lie in -90..90, bounds included; any finite ra passes.
        if (!ra.isFinite() || !dec.isFinite() || dec !in -90.0..90.0) return
        // For example, a sizeDeg of 2.5 gives a 4.0-degree field.
        val fov = if (sizeDeg.isFinite() && sizeDeg > 0.0) sizeDeg * 1.6 else null
        val view = projection
        if (view == null) {
            // No sized view yet -> defer: the next panTo centers on (ra, dec).
            this.ra = ra
            this.dec = dec
            centerPending = true
            if (fov != null) fieldDeg = fov
            return
        }
        // Without a usable sizeDeg the current field is kept and only the center moves.
        val sized = if (fov != null) view.withFieldOfView(fov) else view
        applyProjection(MapGeometry.recenterAt(sized, ra, dec, effectiveFov))
    }

    companion object {
        // The smallest real map canvas, in pixels — below this the view isn't
        // laid out yet. Floors the width and height in panTo.
        private const val MIN_MAP_SIZE = 64.0
    }

    /** A jump to [result]'s ra/dec at a field computed from its size and
     *  [sizeMinutes]. No-op on a non-finite or out-of-range coordinate;
     *  deferred before the first sizing. */
    fun centerOn(
        result: SkyObjectLookup.Result,
        sizeMinutes: Double?,
    ) {
        // The same guard as jumpTo; an invalid result changes no state at all.
        if (!result.raDeg.isFinite() || !result.decDeg.isFinite() ||
            result.decDeg !in -90.0..90.0
        ) return
        // Record the navigated object first, then jump.
        target = result
        // The bump comes after the coordinate guard, so a rejected target neither replaces target
        // nor counts as a new sync.
        syncCount++
        val view = projection
        // fieldDeg is set before the null check so the deferred path also keeps it for the first
        // panTo. With no view yet, the canvas width passed is 0.0.
        fieldDeg = SizeCalculator.importedFov(
            sizeMinutes = result.majorAxisDeg()?.times(60.0),
            fallbackMinutes = sizeMinutes,
            canvasWidthPx = view?.widthPx ?: 0.0,
            fallbackFovDeg = effectiveFov,
        )
        if (view == null) {
            // No sized view yet (centerOn before first layout) -> defer: the
            // next panTo centers on (ra,dec) at fieldDeg.
            ra = result.raDeg
            // fieldDeg was already set above, so only the center is stored here.
            dec = result.decDeg
            centerPending = true
            return
        }
        // Re-center the current projection at the requested field.
        applyProjection(
            MapGeometry.recenterAt(
                view.withFieldOfView(fieldDeg),
                result.raDeg, result.decDeg, effectiveFov,
            ),
        )
    }

    // Set by a jump that happened before the canvas was sized; cleared when
    // the next projection is applied.
    private var centerPending = false

    /**
     * force is passed only by panTo, so a resize keeps the match set while a pan, zoom or jump
     * that changes the view drops it. Copying ra, dec and fieldDeg back keeps the deferred inputs
     * equal to the live view, and clearing centerPending ends any deferred jump.
     */
    private fun applyProjection(next: SkyView, force: Boolean = false) {
        // Only a non-forced change of view drops the match set.
        if (!force && next != projection) matches = emptyList()
        projection = next
        centerPending = false
        ra = next.raDeg
        dec = next.decDeg
        fieldDeg = next.fieldDeg
    }
}
