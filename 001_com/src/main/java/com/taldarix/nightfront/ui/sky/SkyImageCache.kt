package com.taldarix.nightfront.ui.sky

import androidx.compose.d.bn
import androidx.compose.e.h.o
import com.taldarix.nightfront.astro.GridPoint
import com.taldarix.nightfront.astro.SkyProjection
import com.taldarix.nightfront.skymap.CoordinateFormat
import com.taldarix.nightfront.skymap.Dispatcher
import com.taldarix.nightfront.skymap.EntryStatus
import com.taldarix.nightfront.skymap.Footprint
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.ImageTier
import com.taldarix.nightfront.skymap.MeshCache
import com.taldarix.nightfront.skymap.PlacementOrigin
import com.taldarix.nightfront.skymap.Projection
import com.taldarix.nightfront.skymap.SolverResults
import com.taldarix.nightfront.skymap.TanWcs
import com.taldarix.nightfront.skymap.TileIndex
import com.taldarix.nightfront.ui.theme.AppColors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.VertexMode

/**
 * Draws gallery images onto the sky and loads their pixels in the background,
 * calling [onChanged] when there is something new to draw.
 */
class SkyImageCache(
    val sky: GalleryStore,
    private val source: TextureCache,
    private val dispatcher: Dispatcher,
    val tileSource: SolverResults?,
    private val onChanged: () -> Unit
) : AutoCloseable {

    /** Bumped whenever what can be drawn changes. */
    private val generation = bn.a(0)

    /** Single daemon thread for deep-zoom requests. */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sky-images-io").apply { isDaemon = true }
    }

    /** Entries with a background load in flight, to avoid queuing duplicates. */
    private val queuedLoads: MutableSet<Pair<String, ImageTier>> = ConcurrentHashMap.newKeySet()

    /** Loads that found nothing — retrying them would only produce the same miss. */
    private val unavailableLoads: MutableSet<Pair<String, ImageTier>> = ConcurrentHashMap.newKeySet()

    /** Tiles with a background fetch in flight, to avoid queuing duplicates. */
    private val pendingTiles: MutableSet<TileKey> = ConcurrentHashMap.newKeySet()

    /** Tiles that came back empty — a retry would only produce the same miss. */
    private val failedTiles: MutableSet<TileKey> = ConcurrentHashMap.newKeySet()

    /** Entries deep zoom has already been asked for. */
    private val requestedDeepZoom: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether the tile source supports deep zoom for an entry; absent until asked. */
    private val deepZoomSupported = ConcurrentHashMap<String, Boolean>()

    /** The last footprint level recorded per entry. */
    private val zoomLevels = ConcurrentHashMap<String, Int>()

    /** What the most recent frame asked for — the only things worth fetching. */
    @Volatile private var visibleEntries: Set<Pair<String, ImageTier>> = emptySet()
    @Volatile private var visibleTiles: Set<TileKey> = emptySet()

    /** Current generation counter. */
    fun getGeneration(): Int = generation.d()

    /** Forgets failed lookups for [id] (all failed tiles when null) and asks for a redraw. */
    fun invalidate(id: String?) {
        // With a null id every failed tile is forgotten, but unavailable loads are kept.
        if (id == null) failedTiles.clear() else failedTiles.removeIf { it.entryId == id }
        if (id != null) unavailableLoads.removeIf { it.first == id }
        generation.b(generation.d() + 1)
        onChanged()
    }

    /**
     * Forgets the loaded image for [id] and everything derived from it — deep-zoom state,
     * negative lookups and recorded zoom levels — then invalidates it.
     */
    fun evict(id: String) {
        // The loaded file goes first, then the state derived from it, and invalidate runs last so
        // the redraw sees none of it.
        source.evictFile(id)
        requestedDeepZoom.remove(id)
        deepZoomSupported.remove(id)
        zoomLevels.remove(id)
        unavailableLoads.removeIf { it.first == id }
        invalidate(id)
    }

    /**
     * Draws the visible entries' images and outlines, queues loads for whatever is still
     * missing, and returns how many entries were drawn along with their label positions.
     */
    fun render(
        drawer: Canvas,
        projection: SkyProjection,
        entries: List<GalleryEntry>,
        selectedId: String?,
        colors: AppColors,
        bringToFront: PlacedImage?
    ): RenderResult {
        var drawn = 0
        val wanted = LinkedHashSet<Pair<String, ImageTier>>()
        val wantedTiles = LinkedHashMap<TileKey, GalleryEntry>()
        val labels = ArrayList<LabelPosition>()
        // Footprints of entries shown beyond their native size.
        val footprints = ArrayList<Footprint?>()
        var selectedPolygon: List<GridPoint>? = null

        Paint().use { imagePaint ->
            Paint().use { stroke ->
                stroke.isAntiAlias = true
                stroke.mode = PaintMode.STROKE

                for (entry in Projection.placedEntries(entries, selectedId)) {
                    val placement = entry.placement ?: continue
                    val wcs = placement.wcs
                    val polygon = Projection.outline(projection, wcs)
                    val bounds = Projection.bounds(polygon)

                    // Skip entries whose outline is off screen.
                    if (!Projection.fitsOnScreen(projection, bounds)) continue

                    val scale = Projection.scaleOf(projection, wcs)
                    if (drawEntry(drawer, projection, entry, wcs, scale, imagePaint, wanted, wantedTiles, footprints)) {
                        drawn++
                    }

                    // The selected outline is drawn last, below, so it stays on top.
                    if (entry.id == selectedId) {
                        selectedPolygon = polygon
                    } else {
                        drawOutline(drawer, polygon, PlacementOrigin.statusOf(placement), colors, stroke, false)
                    }

                    // Labels appear only once an entry is drawn at a scale of at least 24.
                    if (scale >= 24.0 && bounds != null) {
                        // The max keeps the range valid when the view is narrower than 122 px,
                        // because coerceIn throws on an empty range. For example, width 100 gives
                        // a range of 2..2.
                        val x = bounds[0].coerceIn(2.0, max(2.0, projection.width - 120.0))
                        val y = (bounds[3] + 2.0).coerceIn(2.0, max(2.0, projection.height - 16.0))
                        labels += LabelPosition(GalleryLabels.labelOf(entry), x.toFloat(), y.toFloat())
                    }
                }

                selectedPolygon?.let { drawOutline(drawer, it, null, colors, stroke, true) }
            }

            // The bring-to-front image is drawn last, faded by its alpha.
            if (bringToFront != null && bringToFront.alpha > 0f) {
                val poly = Projection.outline(projection, bringToFront.wcs)
                if (Projection.fitsOnScreen(projection, Projection.bounds(poly))) {
                    val scale = Projection.scaleOf(projection, bringToFront.wcs)
                    Paint().use { fade ->
                        fade.alpha = (bringToFront.alpha.coerceIn(0f, 1f) * 255f).toInt()
                        // The layer fades the image and its tiles together, at one alpha, over the
                        // whole viewport.
                        drawer.saveLayer(0f, 0f, projection.width.toFloat(), projection.height.toFloat(), fade)
                        try {
                            if (drawEntry(
                                    drawer, projection, bringToFront.entry, bringToFront.wcs,
                                    scale, imagePaint, wanted, wantedTiles, footprints
                                )
                            ) drawn++
                        } finally {
                            // Keeps save and restore balanced on the canvas even when drawing
                            // throws.
                            drawer.restore()
                        }
                    }
                }
            }
        }

        // Published before the requests below, so the queued tasks check against this frame's
        // wants.
        visibleEntries = wanted
        visibleTiles = wantedTiles.keys
        for ((id, tier) in wanted) requestLoad(id, tier)
        // Queued in the background; the render never waits for any of these.
        for ((key, entry) in wantedTiles) requestTile(key, entry)

        return RenderResult(
            drawn,
            wanted.isNotEmpty() || wantedTiles.isNotEmpty(),
            labels,
            brightest(footprints)
        )
    }

    /**
     * Draws one entry's image and any deep-zoom tiles already loaded, and records what is
     * still missing. Used for gallery entries and the bring-to-front image alike. Returns
     * whether anything was drawn.
     */
    private fun drawEntry(
        drawer: Canvas,
        projection: SkyProjection,
        entry: GalleryEntry,
        wcs: TanWcs,
        scale: Double,
        imagePaint: Paint,
        wanted: MutableSet<Pair<String, ImageTier>>,
        wantedTiles: MutableMap<TileKey, GalleryEntry>,
        footprints: MutableList<Footprint?>
    ): Boolean {
        val lookup = tileSource
        // Deep zoom is only worth asking for once the entry is shown beyond its native size.
        val atLimit = scale > max(entry.width, entry.height)
        // Deep zoom is only asked for when the entry has an original to link to.
        if (atLimit && lookup != null && entry.original != null) requestDeepZoom(entry)

        val footprint = lookup?.footprintOf(entry.id)
        recordFootprint(entry.id, footprint)
        // Only entries shown beyond their native size take part, with a null footprint when none
        // is known.
        if (atLimit) footprints += footprint

        // With no footprint the detail is loaded as if it does not fit.
        val detailFits = footprint?.complete ?: false
        val (detail, missing) = source.loadForZoom(entry.id, scale, fits = detailFits)
        // When tiles are what is missing, the whole COPY image is still requested to draw beneath
        // them.
        val tier = if (missing == ImageTier.DEEP_ZOOM) ImageTier.COPY else missing

        // Step past tiers already known to be unavailable.
        var key = entry.id to tier
        // Moves up the tier ordinals past tiers already marked unavailable, and stops at COPY. For
        // example, a missing THUMBNAIL moves on to the tier after it.
        while (key in unavailableLoads && key.second < ImageTier.COPY) {
            key = entry.id to ImageTier.entries[key.second.ordinal + 1]
        }
        // A key still in unavailableLoads can only be COPY here. It is left out, so a known miss
        // is never requeued.
        if (detail?.tier != key.second && key !in unavailableLoads) wanted += key
        var drew = false

        if (detail != null) {
            drawImage(drawer, projection, wcs, detail, imagePaint)
            drew = true
        }
        // Draw the deep-zoom tiles that are loaded and queue the rest.
        if (missing == ImageTier.DEEP_ZOOM && lookup != null) {
            val link = entry.original ?: return drew
            val image = CoordinateFormat(link.ra, link.dec, entry.width, entry.height)
            val coverage = Projection.footprint(projection, wcs, image) ?: return drew
            val global = wcs.centeredAt(link.ra, link.dec)
            for (index in coverage.tiles) {
                val tile = source.loadDeepZoomTile(entry.id, link.fingerprint, index)
                if (tile != null) {
                    drawImage(drawer, projection, global.pixelsOf(index.col, index.row, index.level, image.tileSize), tile, imagePaint)
                    drew = true
                } else {
                    val pending = TileKey(entry.id, link.fingerprint, index)
                    // Failed tiles are not queued again until invalidate, evict or a level change
                    // clears them.
                    if (pending !in failedTiles) wantedTiles[pending] = entry
                }
            }
        }
        return drew
    }

    private fun drawImage(
        drawer: Canvas,
        projection: SkyProjection,
        wcs: TanWcs,
        detail: DetailValue,
        imagePaint: Paint
    ) {
        val grid = Projection.gridSize(projection, wcs)
        val mesh = MeshCache.grid(grid)
        val corners = Projection.cornerGrid(wcs, grid)
        val vertices = FloatArray(2 * mesh.vertexCount)
        val onScreen = BooleanArray(mesh.vertexCount)
        projection.projectCorners(corners, vertices, onScreen)

        val allVisible = onScreen.all { it }
        // Triangles with an off-screen corner are dropped.
        val indices = if (allVisible) mesh.indices else filterTriangles(mesh.indices, onScreen)
        // Every triangle had an off-screen corner, so there is nothing to draw.
        if (indices.isEmpty()) return

        imagePaint.shader = detail.shader
        drawer.drawVertices(
            VertexMode.TRIANGLES,
            vertices,
            null,
            Projection.texCoords(grid, detail.width, detail.height),
            indices,
            BlendMode.MODULATE,
            imagePaint
        )
        // The paint is shared across entries, so no shader is left behind for the next draw.
        imagePaint.shader = null
    }

    private fun drawOutline(
        drawer: Canvas,
        polygon: List<GridPoint?>,
        status: EntryStatus?,
        colors: AppColors,
        stroke: Paint,
        selected: Boolean
    ) {
        stroke.color = o.b(
            if (selected) colors.selectedColor()
            else if (status == EntryStatus.SOLVED) colors.solvedColor()
            else if (status == EntryStatus.HEADER) colors.headerColor()
            else if (status == EntryStatus.HAND) colors.handColor()
            else colors.otherColor()
        )
        stroke.strokeWidth = if (selected) 2.5f else 1.6f
        // Only unselected hand-placed outlines are dashed.
        stroke.pathEffect = if (selected || status != EntryStatus.HAND) null else PathEffect.makeDash(floatArrayOf(1.5f, 2.5f), 0f)

        // Null points split the outline into separate runs, so no edge is drawn across a gap.
        Path().use { path ->
            var drawing = false
            for (p in polygon) {
                // A null point ends the current run, and the next point starts a new one with
                // moveTo.
                if (p == null) drawing = false
                else {
                    if (drawing) path.lineTo(p.x.toFloat(), p.y.toFloat())
                    else path.moveTo(p.x.toFloat(), p.y.toFloat())
                    drawing = true
                }
            }
            drawer.drawPath(path, stroke)
        }
        // The dash effect is made fresh for each call, so it is closed here before the shared
        // paint is reused.
        stroke.pathEffect?.close()
        stroke.pathEffect = null
    }

    /**
     * Asks the tile source once per entry for deep zoom, on the IO thread, and records
     * whether it is supported.
     */
    private fun requestDeepZoom(entry: GalleryEntry) {
        val lookup = tileSource ?: return
        // Only the first call per entry gets past this. evict removes the id, so the entry is
        // asked again after that.
        if (!requestedDeepZoom.add(entry.id)) return
        runAsync {
            try {
                lookup.askDeepZoom(entry)
            } catch (t: Throwable) {
                // A failed request does not stop the support check below.
                System.err.println("[sky-images] deep zoom for ${entry.id} could not be asked for: $t")
            }
            val supported = try {
                lookup.deepZoomSupported(entry)
            } catch (t: Throwable) {
                // A failed check is recorded as unsupported, and tiles then fall back to local
                // files only.
                false
            }
            deepZoomSupported[entry.id] = supported
            // Clears this entry's failed tiles as well as redrawing, so tiles that failed before
            // support was known get fetched again.
            invalidate(entry.id)
        }
    }

    private fun recordFootprint(id: String, footprint: Footprint?) {
        val level = when (footprint) {
            is Footprint.SizedFootprint -> footprint.value
            // Unknown is recorded as Int.MAX_VALUE, so a switch between unknown and a sized level
            // counts as a level change.
            Footprint.Unknown -> Int.MAX_VALUE
            else -> return
        }
        // put returns the earlier level, or null the first time, and a first recording clears
        // nothing.
        val previous = zoomLevels.put(id, level)
        // Once the level changes, earlier tile failures no longer apply.
        if (previous != null && previous != level) failedTiles.removeIf { it.entryId == id }
    }

    /** Returns whatever image is loaded for [id], queueing its thumbnail if that is not there yet. */
    fun getThumbnail(id: String): DetailValue? {
        val (detail, _) = source.loadForZoom(id, 1.0)
        // Thumbnails asked for here may not be in the current frame, so the visibility check is
        // turned off.
        if (detail?.tier != ImageTier.THUMBNAIL && (id to ImageTier.THUMBNAIL) !in unavailableLoads) {
            requestLoad(id, ImageTier.THUMBNAIL, onlyIfVisible = false)
        }
        return detail
    }

    /** Clears the texture cache. */
    fun reset() = source.clear()

    /**
     * Queues a background load of [tier] for [entryId]. With [onlyIfVisible], the load is
     * skipped unless the most recent frame still asked for it.
     */
    private fun requestLoad(entryId: String, tier: ImageTier, onlyIfVisible: Boolean = true) {
        val key = entryId to tier
        // add returns false while the same entry and tier are already queued. The finally block,
        // or a rejected submit, releases the key again.
        if (!queuedLoads.add(key)) return
        if (!submit {
                try {
                    // The check runs when the task runs, not when it is queued. A skipped load is
                    // not marked unavailable, so a later frame can queue it again.
                    if (!onlyIfVisible || key in visibleEntries) {
                        val loaded = try { source.loadLevel(entryId, tier) } catch (t: Throwable) { null }
                        // A load that returned null or threw stays a miss until invalidate or
                        // evict clears it.
                        if (loaded == null) unavailableLoads += key
                        onChanged()
                    }
                } finally {
                    queuedLoads.remove(key)
                }
            }
        ) queuedLoads.remove(key)
    }

    /**
     * Queues a background fetch of one deep-zoom tile. A tile that cannot be had is
     * remembered in [failedTiles] rather than retried every frame.
     */
    private fun requestTile(key: TileKey, entry: GalleryEntry) {
        val lookup = tileSource ?: return
        if (!pendingTiles.add(key)) return
        // A rejected submit releases the key at once, so a later frame can queue it again.
        if (!submit { loadTile(key, lookup, entry) })
            pendingTiles.remove(key)
    }

    private fun loadTile(key: TileKey, lookup: SolverResults, entry: GalleryEntry) {
        // The fetch callback may run after this method returns, so this flag records who owns the
        // pendingTiles entry. If the finally block and the callback both released it, a second
        // fetch for the same tile could be queued while the first is still running.
        var handedOff = false
        try {
            // Skip tiles the most recent frame no longer asked for.
            if (key !in visibleTiles) return
            val ready = try { lookup.tileFile(entry, key.tile) } catch (t: Throwable) { null }
            if (ready != null) {
                val loaded = try {
                    source.loadDeepZoomTileFromFile(key.entryId, key.fingerprint, key.tile, ready)
                } catch (t: Throwable) { null }
                // A file that cannot be loaded is treated like a missing tile.
                if (loaded == null) failedTiles += key
                onChanged()
                return
            }
            // No local file: fetch from the tile source only where deep zoom is supported.
            if (deepZoomSupported[key.entryId] == true && key.tile.col <= 2) {
                // From here on the callback removes the key from pendingTiles, on success and on
                // failure alike.
                handedOff = true
                lookup.fetchTile(entry, key.tile) { image ->
                    try {
                        if (image != null) {
                            val stored = try {
                                source.storeDeepZoomImage(key.entryId, key.fingerprint, key.tile, image)
                                true
                            } catch (t: Throwable) { false }
                            if (!stored) failedTiles += key
                        } else {
                            failedTiles += key
                        }
                        onChanged()
                    } finally {
                        pendingTiles.remove(key)
                    }
                }
            } else {
                failedTiles += key
            }
        } finally {
            // A tile handed to the fetch callback is released there instead.
            if (!handedOff) pendingTiles.remove(key)
        }
    }

    /**
     * Callers use false to undo their dedup bookkeeping.
     */
    private fun submit(task: () -> Unit): Boolean = try {
        dispatcher.submit(task)
        true
    } catch (_: RejectedExecutionException) {
        false
    }

    /** Runs [task] on the IO thread; ignored once the engine is closed. */
    private fun runAsync(task: () -> Unit) {
        try {
            ioExecutor.execute { task() }
        } catch (_: RejectedExecutionException) {}
    }

    override fun close() {
        // Interrupts running deep-zoom requests and drops queued ones, and later runAsync calls
        // are ignored. Work sent through the dispatcher is not affected.
        ioExecutor.shutdownNow()
    }

    private data class TileKey(val entryId: String, val fingerprint: String, val tile: TileIndex)

    /** Keeps only the triangles whose three corners are all on screen. */
    private fun filterTriangles(indices: ShortArray, onScreen: BooleanArray): ShortArray {
        /**
         * Sized for the worst case, where every triangle is kept, then trimmed. This reads indices
         * in groups of three.
         */
        val kept = ShortArray(indices.size)
        var n = 0
        var i = 0
        while (i < indices.size) {
            val a = indices[i].toInt()
            val b = indices[i + 1].toInt()
            val c = indices[i + 2].toInt()
            if (onScreen[a] && onScreen[b] && onScreen[c]) {
                kept[n++] = indices[i]
                kept[n++] = indices[i + 1]
                kept[n++] = indices[i + 2]
            }
            i += 3
        }
        return kept.copyOf(n)
    }

    companion object {
        /** The sized footprint with the highest value per count, if any. */
        fun brightest(footprints: Iterable<Footprint?>): Footprint.SizedFootprint? =
            footprints.mapNotNull { it as? Footprint.SizedFootprint }
                .maxByOrNull { if (it.count > 0) it.value.toDouble() / it.count else 0.0 }
    }
}
