package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.LayoutBuilder
import com.taldarix.nightfront.skymap.SkyMapData
import com.taldarix.nightfront.skymap.TileCache
import com.taldarix.nightfront.theme.LocalAppColors
import androidx.compose.runtime.LaunchedEffect
import com.taldarix.nightfront.ui.CatalogViewModel
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.taldarix.nightfront.skymap.Outcome
import com.taldarix.nightfront.skymap.PlacementOutcome
import com.taldarix.nightfront.skymap.GuidedPlacementModel
import com.taldarix.nightfront.skymap.StartPoseResolver
import com.taldarix.nightfront.model.SkyPosition
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.taldarix.nightfront.skymap.PostRequest
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.skymap.PostSystem

/**
 * The sky map's canvas: sizes [map]'s projection to the canvas, pans on drag and zooms on the wheel, and draws
 * the shipped stars and constellation lines and boundaries ([SkyMapData], loaded once off the UI thread) when
 * [FramingState.showStars] / [FramingState.showConstellations] are on, and the RA/Dec grid when
 * [FramingState.showGrid] is on; [view]'s night is named in the corner, and buttons step the zoom in and out or
 * zoom fully out. Over them it draws the open configs' bookings ([FramingState.bookings]), a tap on one showing its
 * target (other taps go to [onTap]); a drag on [frame] moves or turns that frame instead of panning, and one on
 * [editor]'s image moves it, or turns and scales it by a corner handle.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SkyCanvasComposable(map: FramingState, view: ObservingDate, modifier: Modifier = Modifier, frame: Frame? = null, imagery: SkyVectorLoader? = null, editor: PlacementEditor? = null, catalogs: SkyViewModel? = null, onTap: (Offset) -> Unit = {}) {
    val tapElsewhere by rememberUpdatedState(onTap)
    val sky by produceState(shippedSky) { if (value == null) value = withContext(Dispatchers.IO) { SkyMapData.create() }.also { shippedSky = it } }
    var picking by remember { mutableStateOf(false) }
    if (picking && imagery != null) SkySurveyPicker(imagery) { picking = false }
    // The catalog's objects, from the cache on disk; nothing is downloaded here.
    LaunchedEffect(catalogs) { catalogs?.refreshData() }
    val colors = LocalAppColors.current
    Box(modifier.clipToBounds().background(Color(0xFF05070D))) {
        Canvas(
            Modifier.matchParentSize()
                .pointerInput(map, frame, editor) {
                    // A press on [editor]'s image or on [frame] moves or turns it; any other drag pans the map.
                    coroutineScope {
                        DragGestureHandler(this@pointerInput, map, Ref.ObjectRef(), mutableStateOf(editor), mutableStateOf(frame), Ref.BooleanRef()).runInScope(this)
                    }
                }
                // A tap inside a booking's outline shows its target in its config; any other goes to [onTap].
                .pointerInput(map) {
                    detectTapGestures { tap ->
                        val projection = map.projection ?: return@detectTapGestures
                        for (bookings in map.bookings) {
                            val hit = CatalogSelector.findNearestTarget(projection, bookings, null, tap.x.toDouble(), tap.y.toDouble()) ?: continue
                            return@detectTapGestures bookings.onClick(hit)
                        }
                        tapElsewhere(tap)
                    }
                }
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    val change = event.changes.first()
                    val factor = if (change.scrollDelta.y > 0) 0.8f else 1.25f
                    map.zoomAt(factor, change.position.x.toDouble(), change.position.y.toDouble())
                }
                .onPointerEvent(PointerEventType.Move) { map.cursorPosition = it.changes.first().position }
        ) {
            map.panTo(size.width.toDouble(), size.height.toDouble())
            val projection = map.projection ?: return@Canvas
            imagery?.let { loader ->
                // Read here so a tile or NINA scan that lands redraws the canvas.
                loader.getRedrawCount()
                drawIntoCanvas { drawImagery(loader, it.nativeCanvas, projection) }
            }
            sky?.let { drawSky(it, projection, map.showStars, map.showConstellations) }
            catalogs?.let { c -> drawIntoCanvas { drawObjects(it.nativeCanvas, projection, c, CatalogViewModel.objects, null, null, colors, map.selectedObject) } }
            if (!map.showGrid) return@Canvas
            val line = Color(0x553A6EA5)
            // Meridians every 15° (one hour) and parallels every 10°, each drawn as short projected segments.
            for (ra in 0 until 360 step 15) {
                for (dec in -90 until 90 step 2) {
                    val a = projection.project(ra.toDouble(), dec.toDouble()) ?: continue
                    val b = projection.project(ra.toDouble(), dec + 2.0) ?: continue
                    drawLine(line, Offset(a.x.toFloat(), a.y.toFloat()), Offset(b.x.toFloat(), b.y.toFloat()))
                }
            }
            for (dec in -80..80 step 10) {
                for (ra in 0 until 360 step 3) {
                    val a = projection.project(ra.toDouble(), dec.toDouble()) ?: continue
                    val b = projection.project(ra + 3.0, dec.toDouble()) ?: continue
                    drawLine(line, Offset(a.x.toFloat(), a.y.toFloat()), Offset(b.x.toFloat(), b.y.toFloat()))
                }
            }
        }
        // The open configs' bookings: outlines, moving targets' night tracks and the labels.
        val measurer = rememberTextMeasurer()
        Canvas(Modifier.matchParentSize()) {
            val projection = map.projection ?: return@Canvas
            for (bookings in map.bookings) {
                var group: LabelGroup? = null
                drawIntoCanvas { group = render(it.nativeCanvas, projection, bookings, colors, map.showLabels) }
                group?.let { drawMarkers(it, colors, measurer) }
            }
        }
        val hidden = map.projection?.let { p -> map.bookings.sumOf { CatalogSelector.layout(p, it).omitted } } ?: 0
        (map.bookingNote ?: LabelFormatter.formatHiddenCount(hidden))?.let {
            Text(it, Modifier.align(Alignment.TopCenter).padding(8.dp), color = Color.LightGray)
        }
        view.date?.let {
            Text("Night of $it", Modifier.align(Alignment.BottomStart).padding(8.dp), color = Color.LightGray)
        }
        map.findNameAtCursor()?.let {
            Text(it, Modifier.align(Alignment.BottomEnd).padding(8.dp), color = Color.LightGray)
        }
        // Zoom in, zoom out (the Unicode minus sign) and zoom fully out.
        Column(Modifier.align(Alignment.CenterEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The imagery's survey picker.
            if (imagery != null) OutlinedButton(onClick = { picking = true }, content = SkySurveyPickerLambdas.layersLambda)
            OutlinedButton(onClick = { map.stepZoom(true) }) { Text("+") }
            OutlinedButton(onClick = { map.stepZoom(false) }) { Text("−") }
            OutlinedButton(onClick = { map.zoomToFull() }) { Text("⤢") }
        }
    }
}

/**
 * The open gallery on the map: each placed entry ([markers]) marked at its centre ([highlights] in another
 * colour); a tap selects the entry under it, whose card offers its details for editing ([onEntry] with
 * "edit"). A name field finds an object through [resolver] off the UI thread ([ObjectFinder], on Find or Enter) and centres
 * the map on it. The refusals of the
 * last post ([postMessages]) stand until dismissed. Post images… opens the post dialog, whose posts go to [onAddImages].
 */
@Composable
internal fun GalleryMap(
    map: FramingState,
    view: ObservingDate,
    selection: GallerySelection,
    markers: List<GalleryEntry>,
    systems: List<PostSystem>,
    onAddImages: (List<PostRequest>) -> Unit,
    postMessages: List<String>,
    onClearPostMessages: () -> Unit,
    onEntry: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    highlights: Set<String> = emptySet(),
    resolver: (String) -> SkyObjectLookup.Result? = { null },
    imagery: SkyVectorLoader? = null,
    images: SkyImageCache? = null,
    gallery: GalleryGridItem? = null,
    onPlaced: () -> Unit = {},
    catalogs: SkyViewModel? = null,
) {
    val colors = LocalAppColors.current
    val lookup by rememberUpdatedState(resolver)
    val finder = remember(map) {
        ObjectFinder({ lookup(it) }, { found -> map.jumpTo(found.raDeg, found.decDeg, found.majorAxisDeg() ?: Double.NaN) }, {})
    }
    val scope = rememberCoroutineScope()
    var posting by remember { mutableStateOf(false) }
    // The image being placed by hand, dropped when another one is selected.
    var placing by remember(selection.current) { mutableStateOf<PlacementEditor?>(null) }
    val taps = remember(map) { TapDetector() }
    val measurer = rememberTextMeasurer()
    Box(modifier) {
        // The map's canvas takes the taps, so that the layer drawn over it leaves its drags and buttons to it.
        SkyCanvasComposable(map, view, Modifier.matchParentSize(), imagery = imagery, editor = placing, catalogs = catalogs) { tap ->
            val projection = map.projection ?: return@SkyCanvasComposable
            // While an image is being placed, taps go to its editor and leave the selection as it is.
            if (placing != null) return@SkyCanvasComposable
            // A double tap on the selected image centres the map on it; a tap inside placed images selects one of them.
            val (x, y) = tap.x.toDouble() to tap.y.toDouble()
            if (TapHelper.selectGalleryEntry(map, taps, x, y, System.currentTimeMillis(), markers, TapHelper.clickInterval, 8.0)) return@SkyCanvasComposable
            if (map.trySelectAt(x, y, markers)) return@SkyCanvasComposable
            // The nearest marker within 12 px of the tap is selected; a tap on empty sky clears the selection.
            selection.current = markers.mapNotNull { entry ->
                entryCenter(entry)?.let { (ra, dec) -> projection.project(ra, dec) }
                    ?.let { entry.id to Offset(it.x.toFloat(), it.y.toFloat()).minus(tap).getDistance() }
            }.filter { it.second <= 12f }.minByOrNull { it.second }?.first
        }
        Canvas(
            Modifier.matchParentSize()
        ) {
            val projection = map.projection ?: return@Canvas
            // The placed images as textured meshes with their outlines, the selected one on top.
            // A level that lands redraws through the imagery's count.
            imagery?.getRedrawCount()
            // An image being placed by hand is drawn over the map at its current pose.
            val overlay = placing?.placement?.let { model ->
                val entry = (gallery?.entries ?: markers).firstOrNull { it.id == model.entryId }
                model.wcs?.let { wcs -> entry?.let { NinaOverlay(it, wcs, 0.7f) } }
            }
            images?.let { cache -> drawIntoCanvas { cache.draw(it.nativeCanvas, projection, markers, selection.current, colors, overlay) } }
            for (entry in markers) {
                val (ra, dec) = entryCenter(entry) ?: continue
                val at = projection.project(ra, dec) ?: continue
                val color = when {
                    entry.id == selection.current -> Color.Yellow
                    entry.id in highlights -> Color(0xFFFF9800)
                    else -> Color(0xFF4FC3F7)
                }
                drawCircle(color, 6f, Offset(at.x.toFloat(), at.y.toFloat()))
            }
            // The image being placed: its outline with the corner handles that turn it.
            placing?.let { editor ->
                drawIntoCanvas { drawOverlay(it.nativeCanvas, projection, editor, colors) }
                drawLabels(this, projection, editor, colors, measurer)
            }
        }
        Column(Modifier.align(Alignment.TopStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(finder.query, { finder.query = it },
                    Modifier.width(220.dp).onPreviewKeyEvent {
                        ObjectFinder.isSubmitKey(it.key, it.type).also { submit -> if (submit) finder.search(scope) }
                    },
                    singleLine = true, placeholder = { Text("Find an object") })
                OutlinedButton(onClick = { finder.search(scope) }, enabled = finder.canSearch) { Text("Find") }
                OutlinedButton(onClick = { posting = true }) { Text("Post images…") }
            }
            finder.status?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color.LightGray) }
            if (postMessages.isNotEmpty()) {
                Surface(tonalElevation = 4.dp) {
                    Column(Modifier.padding(8.dp)) {
                        postMessages.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        TextButton(onClick = onClearPostMessages) { Text("Dismiss") }
                    }
                }
            }
        }
        // Every image of the gallery as a tile; a click selects it, a double click shows it on the map.
        if (gallery != null && gallery.entries.isNotEmpty()) {
            Surface(Modifier.align(Alignment.BottomStart).padding(8.dp).width(320.dp).height(280.dp), tonalElevation = 4.dp) {
                LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.padding(4.dp)) {
                    items(gallery.entries.size) { index -> gallery.renderItem(this, index) }
                }
            }
        }
        val selected = (gallery?.entries ?: markers).firstOrNull { it.id == selection.current }
        if (selected != null) {
            Surface(Modifier.align(Alignment.TopEnd).padding(8.dp).width(280.dp), tonalElevation = 6.dp) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(selected.title, style = MaterialTheme.typography.titleSmall)
                    val system = systems.firstOrNull { it.id == selected.imagingSystemId }?.name ?: selected.rig
                    system?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    selected.placement?.let { Text(GalleryText.centerPosition(it.wcs), style = MaterialTheme.typography.bodySmall) }
                    TextButton(onClick = { onEntry(selected.id, "edit") }) { Text("Edit details") }
                    if (gallery != null) SolveActions(gallery, selected) {
                        val view = map.projection
                        if (view != null) {
                            val start = StartPoseResolver.resolveStartPose(selected, null, null, SkyPosition(view.raDeg, view.decDeg), view.fieldDeg)
                            placing = PlacementEditor(GuidedPlacementModel.create(selected, start))
                        }
                    }
                }
            }
        }
        val model = placing?.placement
        if (model != null && gallery != null) {
            GuidedPlacementBar(model, map, { changed -> if (changed == null) placing = null else placing?.placement = changed }, Modifier.align(Alignment.BottomCenter)) {
                gallery.solver.applyPlacement(model.entryId, model.toPlacement(java.time.Instant.now().toString()))
                gallery.images.invalidate(model.entryId)
                onPlaced()
                placing = null
            }
        }
    }
    if (posting) PostImagesDialog(systems, onPost = onAddImages, onDismiss = { posting = false })
}

/**
 * The plate solving of [entry] (ASTAP, then PixInsight or astrometry.net as set up) and its verdict; a placement
 * on offer is taken or dropped; the image is placed by hand ([onPlace]), shown on the map or removed from the
 * gallery ([fetchAndApply]).
 */
@Composable
private fun SolveActions(gallery: GalleryGridItem, entry: GalleryEntry, onPlace: () -> Unit) {
    val solver = gallery.solver
    val scope = rememberCoroutineScope()
    val running = remember(entry.id) { mutableStateOf(false) }
    val error = remember(entry.id) { mutableStateOf("") }
    // The solver's changes invalidate the entry's images, which bumps their generation: read so the verdict follows.
    gallery.images.generation
    listOfNotNull(solver.getStatusMessage(entry.id), solver.getFailure(entry.id), error.value.ifEmpty { null }).forEach {
        Text(it, style = MaterialTheme.typography.bodySmall)
    }
    if (solver.getPlacement(entry.id) is PlacementOutcome.Placed) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { (solver.acceptPlacement(entry.id) as? Outcome.Failure)?.let { error.value = GalleryText.notDoneMessage(it.reason) } }) { Text("Use it") }
            TextButton(onClick = { solver.dismissPlacement(entry.id) }) { Text("No thanks") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (entry.placement != null) TextButton(onClick = { gallery.framing.centerOnEntry(entry) }) { Text("Show on map") }
        TextButton(onClick = { solver.setSolution(entry.id) }) { Text("Re-solve") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onPlace) { Text("Place…") }
        TextButton(onClick = { solver.requestOnlineSolve(entry.id) }) { Text("Solve online (slow)…") }
    }
    TextButton(enabled = !running.value, onClick = {
        running.value = true
        scope.launch { fetchAndApply(gallery.images, entry, gallery.framing, solver, running, error) }
    }) { Text("Remove from gallery…") }
}

/**
 * Guided placement by hand of [model]'s image, drawn over the map: centred where the map is centred, turned, and
 * (unless its scale is locked) scaled; [onSave] keeps the placement, Cancel drops it.
 */
@Composable
private fun GuidedPlacementBar(
    model: GuidedPlacementModel,
    map: FramingState,
    onChange: (GuidedPlacementModel?) -> Unit,
    modifier: Modifier,
    onSave: () -> Unit,
) {
    val pose = model.pose
    Surface(modifier.padding(8.dp), tonalElevation = 6.dp) {
        Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                map.projection?.let { onChange(model.withPose(pose.withRaDec(SkyPosition(it.raDeg, it.decDeg)))) }
            }, content = GuidedPlacementComposables.centerHereButtonLambda)
            OutlinedButton(onClick = { onChange(model.withPose(pose.copy(paDeg = pose.paDeg - 5.0))) }) { Text("⟲") }
            OutlinedButton(onClick = { onChange(model.withPose(pose.copy(paDeg = pose.paDeg + 5.0))) }) { Text("⟳") }
            if (!model.scaleLocked) {
                OutlinedButton(onClick = { onChange(model.withPose(pose.copy(scaleArcsecPerPx = pose.scaleArcsecPerPx / 1.1))) }) { Text("−") }
                OutlinedButton(onClick = { onChange(model.withPose(pose.copy(scaleArcsecPerPx = pose.scaleArcsecPerPx * 1.1))) }) { Text("+") }
            }
            TextButton(onClick = onSave, content = GuidedPlacementComposables.savePlacementButtonLambda)
            TextButton(onClick = { onChange(null) }, content = GuidedPlacementComposables.cancelButtonLambda)
        }
    }
}

/** The sample directions of the survey tiles drawn, kept between frames. */
private val tileDirections = TileCache()

/** The chosen survey (over its fallbacks) as textured tiles, then NINA's framing cache over them, as [view] projects them. */
private fun drawImagery(loader: SkyVectorLoader, canvas: org.jetbrains.skia.Canvas, view: SkyView) {
    val catalog = loader.getPreferencesState()
    val surveys = catalog.fallbackSurveysFor(catalog.selectedSurvey())
    // A tile the fetcher settled as absent stays wanted (the fetcher asks no more) and is drawn from its stand-in.
    val tiles = loader.vectorCache
    val layers = LayoutBuilder.buildLayout(view, surveys, { loader.config.getHips(it)?.width }, { false }, tiles::requestTile)
    tiles.updateTiles(view, layers.wants, surveys)
    ImageryRenderer.drawImagery(canvas, view, layers, tileDirections, loader.config::getHips, { tile, level -> loader.config.reduceHips(tile, level.coerceAtMost(3)) })
    loader.imageCache.draw(canvas, view)
    loader.config.clearPending()
}

/** The shipped star catalog and constellation figures, once loaded. */
private var shippedSky: SkyMapData? = null

/** Stars (brightest largest) and constellation line strips and boundaries of [data], as [view] projects them. */
private fun DrawScope.drawSky(data: SkyMapData, view: SkyView, stars: Boolean, constellations: Boolean) {
    if (constellations) {
        for ((strips, color) in listOf(data.boundaries to Color(0x44A0A0A0), data.lines to Color(0x884F7BB5))) {
            for (strip in strips.orEmpty()) {
                val n = strip.size / 3
                val xy = FloatArray(2 * n)
                val visible = BooleanArray(n)
                view.projectBatch(strip, xy, visible)
                for (i in 1 until n) {
                    if (!visible[i - 1] || !visible[i]) continue
                    drawLine(color, Offset(xy[2 * i - 2], xy[2 * i - 1]), Offset(xy[2 * i], xy[2 * i + 1]))
                }
            }
        }
    }
    val xyz = data.vertices ?: return
    val mags = data.magnitudes ?: return
    if (!stars) return
    val xy = FloatArray(2 * mags.size)
    val visible = BooleanArray(mags.size)
    view.projectBatch(xyz, xy, visible)
    for (i in mags.indices) {
        if (!visible[i]) continue
        drawCircle(Color.White, (3.5f - mags[i] * 0.45f).coerceIn(0.6f, 3.5f), Offset(xy[2 * i], xy[2 * i + 1]))
    }
}

/** The sky position (RA, Dec in degrees) of a placed entry's image centre, or null. */
private fun entryCenter(entry: GalleryEntry): Pair<Double, Double>? {
    val wcs = entry.placement?.wcs ?: return null
    val center = wcs.pixelToSky(wcs.width / 2.0 + 0.5, wcs.height / 2.0 + 0.5) ?: return null
    return center.raDeg to center.decDeg
}
