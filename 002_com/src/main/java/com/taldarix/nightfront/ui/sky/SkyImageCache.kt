package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.CatalogMatcher
import com.taldarix.nightfront.skymap.DecodeExecutor
import com.taldarix.nightfront.skymap.DeepZoomSource
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryGrouping
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.MeshCache
import com.taldarix.nightfront.skymap.ImageTier
import com.taldarix.nightfront.skymap.PyramidGeometry
import com.taldarix.nightfront.skymap.SolveStage
import com.taldarix.nightfront.skymap.TanWcs
import com.taldarix.nightfront.skymap.TileBuildState
import com.taldarix.nightfront.skymap.TileId
import com.taldarix.nightfront.skymap.TileLayout
import com.taldarix.nightfront.theme.ChartColors
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.VertexMode
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Draws the catalogued images on the sky as textured meshes with outlines,
 * and loads their level textures and deep-zoom tiles in the background,
 * backing off after a failed load.
 *
 * How a pixel is decoded lives in the [ImageCache] it wraps; how the deep
 * zoom bytes are obtained lives behind [DeepZoomSource].
 */
internal class SkyImageCache(
    val catalog: GalleryStore,
    private val loader: ImageCache,
    private val runner: DecodeExecutor,
    val deepZoomSource: DeepZoomSource?,
    /** Invoked when something new is ready to draw. */
    private val onChange: () -> Unit,
    private val logger: (String) -> Unit = { System.err.println(it) },
    private val baseRetryMs: Long = 5_000,
    private val maxRetryMs: Long = 300_000,
    // Monotonic milliseconds, used for the failure backoff only.
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : AutoCloseable {

    companion object {
        /**
         * The wait after the `failures`-th consecutive failure, doubling
         * from [base] and capped at [max].
         */
        fun backoffDelay(failures: Int, base: Long, max: Long): Long {
            var delay = base
            val doublings = (failures - 1).coerceAtLeast(0)
            // The guard stops doubling once the cap is reached, so a large failure count cannot
            // overflow. With base 5000 and max 300000: failure 1 waits 5 s, 2 waits 10 s, 3 waits
            // 20 s, and failure 7 would be 320 s, capped to 300 s. Zero or negative counts give
            // base.
            repeat(doublings) { if (delay < max) delay *= 2 }
            return delay.coerceAtMost(max)
        }

        /** The build that is furthest along relative to its own size, so the
         *  shown fraction does not jump between overlapping builds. */
        fun pickBest(building: Iterable<TileBuildState?>): TileBuildState.Building? {
            // Null and non-Building states are ignored, and a zero total ranks as 0. For example,
            // 5 of 10 (0.5) beats 30 of 100 (0.3). An empty input gives null.
            return building
                .mapNotNull { it as? TileBuildState.Building }
                .maxByOrNull { if (it.tilesTotal > 0) it.tilesWritten.toDouble() / it.tilesTotal else 0.0 }
        }
    }

    // Snapshot state, so a composable reading generation recomposes when it changes.
    private var generationState by mutableIntStateOf(0)

    /**
     * Bumps on every [invalidate], so a composable reading it redraws.
     */
    val generation: Int get() = generationState

    /**
     * A catalog file may have just become readable: drop the failed tiles
     * and the load backoff for [entryId] (all of them for null) and redraw.
     */
    fun invalidate(entryId: String?) {
        if (entryId == null) {
            failedTiles.clear()
        } else {
            failedTiles.removeIf { it.entryId == entryId }
        }
        if (entryId == null) {
            retryStates.clear()
        } else {
            retryStates.keys.removeIf { it.first == entryId }
        }
        generationState += 1
        onChange()
    }

    /** Drops everything held for [entryId] so a deleted gallery image doesn't linger. */
    fun forget(entryId: String) {
        // invalidate comes last, so the redraw it triggers happens after everything for the entry
        // is gone.
        loader.evictEntry(entryId)
        pendingDeepZoom.remove(entryId)
        deepZoomSupport.remove(entryId)
        levelCaps.remove(entryId)
        retryStates.keys.removeIf { it.first == entryId }
        invalidate(entryId)
    }

    /**
     * Draws every matching catalogued placement that is on screen as a
     * textured mesh plus outline, the selected one outlined on top, and an
     * optional overlay faded in at its alpha. Also asks for what it wants to
     * show: level textures and deep-zoom tiles that are not there yet.
     */
    fun draw(
        canvas: Canvas,
        view: SkyView,
        entries: List<GalleryEntry>,
        selectedId: String?,
        colors: ChartColors,
        overlay: NinaOverlay?,
    ): NinaBatch {
        // Insertion order is kept, so loads are requested in draw order. A tile wanted by two
        // placements is requested once.
        val wanted = LinkedHashSet<Pair<String, ImageTier>>()
        val wantedTiles = LinkedHashMap<TileKey, GalleryEntry>()
        val labelRuns = ArrayList<PositionedText>()
        val buildStates = ArrayList<TileBuildState?>()
        var rendered = 0
        // The selected frame is outlined last, on top of everything else.
        var target: List<ScreenPoint?>? = null
        Paint().use { fill ->
            Paint().use { stroke ->
                stroke.isAntiAlias = true
                stroke.mode = PaintMode.STROKE
                for (entry in CatalogMatcher.orderedEntries(entries, selectedId)) {
                    val entryPlacement = entry.placement ?: continue
                    val wcs = entryPlacement.wcs
                    val corners = CatalogMatcher.outlinePoints(view, wcs)
                    val screenBounds = CatalogMatcher.bounds(corners)
                    if (CatalogMatcher.overlapsView(view, screenBounds)) {
                        val scale = CatalogMatcher.screenExtent(view, wcs)
                        if (drawEntry(canvas, view, entry, wcs, scale, fill, wanted, wantedTiles, buildStates)) {
                            rendered += 1
                        }
                        if (entry.id == selectedId) {
                            target = corners
                        } else {
                            drawOutline(canvas, corners, GalleryGrouping.solveKind(entryPlacement), colors, stroke, false)
                        }
                        if (scale >= 24.0 && screenBounds != null) {
                            // maxOf keeps the upper bound at least 2, because coerceIn throws when
                            // its range is empty. That would happen on a view narrower than 122 or
                            // shorter than 18 pixels.
                            val labelX = screenBounds[0].coerceIn(2.0, maxOf(2.0, view.widthPx - 120.0))
                            val labelY = (screenBounds[3] + 2.0).coerceIn(2.0, maxOf(2.0, view.heightPx - 16.0))
                            labelRuns.add(PositionedText(GalleryText.captionLine(entry), labelX.toFloat(), labelY.toFloat()))
                        }
                    }
                }
                // Drawn after the loop so the selected frame sits above every other outline.
                target?.let { drawOutline(canvas, it, null, colors, stroke, true) }
            }
            // A zero alpha skips the overlay and its loads entirely.
            if (overlay != null && overlay.alpha > 0f) {
                val screenBounds = CatalogMatcher.bounds(CatalogMatcher.outlinePoints(view, overlay.wcs))
                if (CatalogMatcher.overlapsView(view, screenBounds)) {
                    val scale = CatalogMatcher.screenExtent(view, overlay.wcs)
                    Paint().use { overlayPaint ->
                        overlayPaint.alpha = (overlay.alpha.coerceIn(0f, 1f) * 255f).toInt()
                        // The layer is composited once at the overlay alpha, so overlapping
                        // triangles inside it are not blended twice. restore in finally keeps the
                        // save stack balanced if drawing throws.
                        canvas.saveLayer(0f, 0f, view.widthPx.toFloat(), view.heightPx.toFloat(), overlayPaint)
                        try {
                            if (drawEntry(canvas, view, overlay.entry, overlay.wcs, scale, fill, wanted, wantedTiles, buildStates)) {
                                rendered += 1
                            }
                        } finally {
                            canvas.restore()
                        }
                    }
                }
            }
        }
        // Both sets are published before any load is submitted, so a worker checking loadedPairs
        // or visibleTiles sees this draw's wants, not the previous one's.
        loadedPairs = wanted
        visibleTiles = wantedTiles.keys
        for ((entryId, tier) in wanted) requestLoad(entryId, tier)
        for ((key, entry) in wantedTiles) requestTile(key, entry)
        return NinaBatch(rendered, wanted.isEmpty() && wantedTiles.isEmpty(), labelRuns, pickBest(buildStates))
    }

    // True when it put anything on screen.
    private fun drawEntry(
        canvas: Canvas,
        view: SkyView,
        entry: GalleryEntry,
        wcs: TanWcs,
        scale: Double,
        paint: Paint,
        wanted: MutableSet<Pair<String, ImageTier>>,
        tiles: MutableMap<TileKey, GalleryEntry>,
        buildStates: MutableList<TileBuildState?>,
    ): Boolean {
        // Zoomed in past the frame's own pixel size: deep zoom is worth asking for.
        val heavy = scale > maxOf(entry.width, entry.height)
        val source = deepZoomSource
        if (heavy && source != null && entry.original != null) {
            requestDeepZoom(entry)
        }
        val state = source?.buildState(entry.id)
        updateLevelCap(entry.id, state)
        // Only zoomed-in entries feed the progress shown, and a null state is passed on for
        // pickBest to drop.
        if (heavy) buildStates.add(state)
        val resolved = loader.resolve(entry.id, scale, state?.isUsable ?: false)
        // A deep-zoom resolution still wants the COPY texture underneath the tiles. The loop walks
        // toward COPY by ordinal while a tier is in backoff, and stops at COPY even if COPY is
        // backing off too.
        var top = if (resolved.source == ImageTier.DEEP_ZOOM) ImageTier.COPY else resolved.source
        // A tier in backoff is skipped for the next coarser one.
        while (isBackingOff(entry.id to top) && top < ImageTier.COPY) {
            top = ImageTier.entries[top.ordinal + 1]
        }
        // Nothing is asked for when the right tier is already loaded or that tier is still backing
        // off.
        if (resolved.texture?.source != top && !isBackingOff(entry.id to top)) {
            wanted.add(entry.id to top)
        }
        var drawnViewportPixels = false
        resolved.texture?.let { texture ->
            drawTexture(canvas, view, wcs, texture, paint)
            drawnViewportPixels = true
        }
        if (resolved.source == ImageTier.DEEP_ZOOM && source != null) {
            // The base texture may already be on screen, so that result is kept.
            val original = entry.original ?: return drawnViewportPixels
            val geometry = PyramidGeometry(original.width, original.height, entry.width, entry.height)
            val plan = CatalogMatcher.tileSelection(view, wcs, geometry) ?: return drawnViewportPixels
            // Tile coordinates are in the original's pixel grid, not the gallery copy's.
            val tileWcs = wcs.rescaled(original.width, original.height)
            for (id in plan.tiles) {
                val tile = loader.loadTile(entry.id, original.fingerprint, id)
                if (tile != null) {
                    drawTexture(canvas, view, tileWcs.tileWcs(id.level, id.column, id.row, geometry.tileSizePx), tile, paint)
                    drawnViewportPixels = true
                    continue
                }
                val key = TileKey(entry.id, original.fingerprint, id)
                // A failed tile stays unrequested until invalidate, forget or a change in build
                // progress.
                if (key !in failedTiles) {
                    tiles[key] = entry
                }
            }
        }
        return drawnViewportPixels
    }

    private fun drawTexture(canvas: Canvas, view: SkyView, wcs: TanWcs, texture: BitmapTexture, paint: Paint) {
        val level = CatalogMatcher.sampleLevel(view, wcs)
        val mesh = MeshCache.grid(level)
        val grid = CatalogMatcher.unitVectors(wcs, level)
        // Two floats (x, y) per vertex.
        val verts = FloatArray(2 * mesh.vertexCount)
        val onScreen = BooleanArray(mesh.vertexCount)
        view.projectBatch(grid, verts, onScreen)
        // Only a frame hanging off the screen pays for the cull below.
        val culled = if (onScreen.all { it }) mesh.indices else filterTriangles(mesh.indices, onScreen)
        // Returning here avoids setting the shader when every triangle was culled.
        if (culled.isEmpty()) return
        paint.shader = texture.getShader()
        canvas.drawVertices(
            VertexMode.TRIANGLES,
            verts,
            null,
            TileLayout.toFloatCorners(level, texture.width, texture.height),
            culled,
            BlendMode.MODULATE,
            paint,
        )
        // The fill paint is shared across entries, so its shader must not leak into the next
        // texture or outline.
        paint.shader = null
    }

    // Outlines a frame; a null corner breaks the line.
    private fun drawOutline(
        canvas: Canvas,
        corners: List<ScreenPoint?>,
        stage: SolveStage?,
        colors: ChartColors,
        paint: Paint,
        highlighted: Boolean,
    ) {
        paint.color = (
            if (highlighted) {
                colors.selectedOutline
            } else if (stage == SolveStage.SOLVED) {
                colors.solvedOutline
            } else if (stage == SolveStage.HEADER) {
                colors.headerOutline
            } else if (stage == SolveStage.HAND) {
                colors.handOutline
            } else {
                colors.defaultOutline
            }
            ).toArgb()
        // The dash applies only to unhighlighted HAND frames. The selected outline is always solid
        // and wider.
        paint.strokeWidth = if (highlighted) 2.5f else 1.6f
        paint.pathEffect = if (!highlighted && stage == SolveStage.HAND) {
            PathEffect.makeDash(floatArrayOf(1.5f, 2.5f), 0f)
        } else {
            null
        }
        PathBuilder().use { path ->
            var drawing = false
            for (point in corners) {
                if (point == null) {
                    drawing = false
                    continue
                }
                if (drawing) {
                    path.lineTo(point.x.toFloat(), point.y.toFloat())
                } else {
                    path.moveTo(point.x.toFloat(), point.y.toFloat())
                }
                drawing = true
            }
            path.snapshot().use { canvas.drawPath(it, paint) }
        }
        // Each call makes a new dash effect, so it is closed here rather than kept.
        paint.pathEffect?.close()
        paint.pathEffect = null
    }

    /** Filters a triangle index list to drop triangles with any off-screen corner. */
    private fun filterTriangles(triangles: ShortArray, onScreen: BooleanArray): ShortArray {
        // Sized for the worst case and trimmed by copyOf. The index list must hold whole triples.
        val kept = ShortArray(triangles.size)
        var out = 0
        var i = 0
        while (i < triangles.size) {
            val a = triangles[i]
            val b = triangles[i + 1]
            val c = triangles[i + 2]
            if (onScreen[a.toInt()] && onScreen[b.toInt()] && onScreen[c.toInt()]) {
                kept[out++] = a
                kept[out++] = b
                kept[out++] = c
            }
            i += 3
        }
        return kept.copyOf(out)
    }

    // Asks the source once per entry to prepare deep zoom, on the io thread.
    private fun requestDeepZoom(entry: GalleryEntry) {
        val source = deepZoomSource ?: return
        // One deep-zoom request per entry until forget removes it.
        if (!pendingDeepZoom.add(entry.id)) return
        submitIo { fetchDeepZoom(entry, source) }
    }

    /**
     * Remembers how far the deep zoom build of [entryId] has got; a change
     * gives its failed tiles a fresh chance.
     */
    private fun updateLevelCap(entryId: String, deep: TileBuildState?) {
        // Building caps at tiles written, and Ready means no cap. Any other state leaves the
        // stored cap unchanged.
        val cap: Int = when (deep) {
            is TileBuildState.Building -> deep.tilesWritten
            TileBuildState.Ready -> Int.MAX_VALUE
            else -> return
        }
        val previous = levelCaps.put(entryId, cap)
        // The first cap seen clears nothing. Any later change means more tiles may now exist, so
        // this entry's failed tiles get another chance.
        if (previous != null && previous != cap) {
            failedTiles.removeIf { it.entryId == entryId }
        }
    }

    /** The thumbnail texture for [entryId], asking for it when it is not loaded yet. */
    fun thumbnail(entryId: String): BitmapTexture? {
        // requestLoad is called with viewport = false, so this load is not dropped when the last
        // draw did not want it.
        val resolved = loader.resolve(entryId, 1.0)
        if (resolved.texture?.source != ImageTier.THUMBNAIL && !isBackingOff(entryId to ImageTier.THUMBNAIL)) {
            requestLoad(entryId, ImageTier.THUMBNAIL, false)
        }
        return resolved.texture
    }

    fun trim() {
        loader.clearPending()
    }

    // Pairs wanted by the last draw, so a queued viewport load can tell
    // whether it is still needed.
    @Volatile
    private var loadedPairs = emptySet<Pair<String, ImageTier>>()

    // Written by draw, read from the worker threads.
    @Volatile
    private var visibleTiles = emptySet<TileKey>()

    // Pairs with a load in flight.
    private val inFlightLoads = ConcurrentHashMap.newKeySet<Pair<String, ImageTier>>()

    // Tiles that could not be had; not asked for again until invalidated.
    private val failedTiles = ConcurrentHashMap.newKeySet<TileKey>()

    // A single daemon thread does not keep the JVM alive and serialises deep-zoom preparation and
    // retry nudges.
    private val ioExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "sky-images-io").apply { isDaemon = true }
    }

    private val pendingDeepZoom = ConcurrentHashMap.newKeySet<String>()
    private val deepZoomSupport = ConcurrentHashMap<String, Boolean>()

    private val levelCaps = ConcurrentHashMap<String, Int>()

    private class RetryState(val retryAtMs: Long, val failures: Int)

    private val retryStates = ConcurrentHashMap<Pair<String, ImageTier>, RetryState>()

    private fun isBackingOff(key: Pair<String, ImageTier>): Boolean =
        (retryStates[key]?.let { clock() < it.retryAtMs }) ?: false

    private fun recordFailure(key: Pair<String, ImageTier>, reason: String, error: Throwable?) {
        // Counts consecutive failures. A success removes the record, so the next failure starts
        // again from base.
        val failures = (retryStates[key]?.failures ?: 0) + 1
        val wait = backoffDelay(failures, baseRetryMs, maxRetryMs)
        retryStates[key] = RetryState(clock() + wait, failures)
        val detail = if (error != null) ": ${error.javaClass.name}: ${error.message}" else ""
        val tier = key.second.name.lowercase()
        logger("[sky-images] the $tier level of ${key.first} did not load ($reason)$detail; asking again in ${wait / 1000.0} s")
        try {
            // The delayed onChange triggers a redraw after the wait, and that redraw asks for the
            // pair again. After shutdown the schedule is rejected and the retry is dropped.
            ioExecutor.schedule(Runnable { onChange() }, wait, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // Shut down: the retry dies with the cache.
        }
    }

    private fun requestLoad(entryId: String, tier: ImageTier, viewport: Boolean = true) {
        val key = entryId to tier
        // At most one load per pair is in flight.
        if (!inFlightLoads.add(key)) return
        val accepted = submit {
            try {
                // A viewport load no longer wanted by the last draw is skipped.
                if (!viewport || key in loadedPairs) {
                    when (val outcome = try {
                        loader.loadLevel(entryId, tier)
                    } catch (error: Exception) {
                        // A throwing loader is treated like a reported failure, so it backs off
                        // too.
                        NinaDecodeResult.Failure("loading it threw", error)
                    }) {
                        is NinaDecodeResult.Success -> retryStates.remove(key)
                        is NinaDecodeResult.Failure -> recordFailure(key, outcome.reason, outcome.cause)
                    }
                }
            } finally {
                // Runs even when the load was skipped or threw, so the pair can be asked for again
                // and the screen refreshes.
                inFlightLoads.remove(key)
                onChange()
            }
        }
        // A rejected submit never runs the finally above, so the mark is cleared here.
        if (!accepted) inFlightLoads.remove(key) // the work never runs, nothing else will clean up
    }

    private fun requestTile(key: TileKey, entry: GalleryEntry) {
        val source = deepZoomSource ?: return
        if (!inFlightTiles.add(key)) return
        val accepted = submit { fetchTile(key, source, entry) }
        if (!accepted) inFlightTiles.remove(key)
    }

    private fun fetchTile(key: TileKey, source: DeepZoomSource, entry: GalleryEntry) {
        var handedOff = false
        try {
            // Scrolled off screen while it waited.
            if (key !in visibleTiles) return
            // A throwing tilePath is treated as "no file".
            val path = runCatching { source.tilePath(entry, key.tile) }.getOrNull()
            if (path != null) {
                val tile = runCatching { loader.loadTileFromFile(key.entryId, key.fingerprint, key.tile, path) }.getOrNull()
                // A redraw follows either way, so a loaded tile shows up or the failure mark takes
                // effect.
                if (tile == null) failedTiles.add(key)
                onChange()
                return
            }
            val supports = deepZoomSupport[key.entryId] == true
            // Unknown support counts as no. Those tiles are marked failed until fetchDeepZoom
            // stores the answer and its invalidate clears the marks. Only levels 0 to 2 are ever
            // asked of the source.
            if (!supports || key.tile.level > 2) {
                failedTiles.add(key)
                return
            }
            // Handed over: the callback clears the in-flight mark.
            handedOff = true
            // storeTile clears the in-flight mark when the callback fires.
            source.requestTile(entry, key.tile) { bitmap -> storeTile(key, bitmap) }
        } finally {
            if (!handedOff) inFlightTiles.remove(key)
        }
    }

    private fun storeTile(key: TileKey, bitmap: BufferedImage?) {
        try {
            if (bitmap != null) {
                val stored = runCatching { loader.storeTileImage(key.entryId, key.fingerprint, key.tile, bitmap) }
                if (stored.isFailure) failedTiles.add(key)
            } else {
                failedTiles.add(key)
            }
            onChange()
        } finally {
            inFlightTiles.remove(key)
        }
    }

    private fun fetchDeepZoom(entry: GalleryEntry, source: DeepZoomSource) {
        // A failed prepare is only logged. Support is still asked, and a throw there counts as no
        // support.
        runCatching { source.prepare(entry) }.onFailure { error ->
            System.err.println("[sky-images] deep zoom for ${entry.id} could not be asked for: $error")
        }
        val supported = runCatching { source.canDeepZoom(entry) }.getOrDefault(false)
        deepZoomSupport[entry.id] = supported
        // Clears this entry's failed tiles and backoff and redraws, now that support is known.
        invalidate(entry.id)
    }

    private val inFlightTiles = ConcurrentHashMap.newKeySet<TileKey>()

    // false tells the caller to undo its in-flight mark.
    private fun submit(work: () -> Unit): Boolean = try {
        runner.post(work)
        true
    } catch (_: RejectedExecutionException) {
        false // Shut down.
    }

    private fun submitIo(work: () -> Unit) {
        try {
            ioExecutor.execute { work() }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Pending retry nudges are dropped. Later submits to this executor are rejected and ignored.
    override fun close() {
        ioExecutor.shutdownNow()
    }

    // The fingerprint is part of the key, so tiles of a replaced original never match the old
    // ones.
    private data class TileKey(val entryId: String, val fingerprint: String, val tile: TileId)
}
