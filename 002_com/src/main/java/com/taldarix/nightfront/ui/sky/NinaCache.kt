package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.FramingCacheReader
import com.taldarix.nightfront.skymap.MeshCache
import com.taldarix.nightfront.skymap.TileLayout
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode

/**
 * Owns the NINA cache folder's render pipeline: scans the folder ([FramingCacheReader.readCacheInfo]) on a background thread,
 * then [draw] composites the visible tiles, loading their pixels on demand through [store]. Tiles not yet decoded are scheduled
 * on [executor] and skipped for the frame; [onChanged] is called whenever a scan or a load finishes.
 *
 * The folder is resolved from the user's directory setting ([dirName]) by [FramingCacheReader.resolveCacheFolder]. [reload]
 * re-scans it.
 */
internal class NinaCache(
    private val store: ImageCache,
    private val dirName: () -> String,
    private val onChanged: () -> Unit,
) : AutoCloseable {
    /** Where the folder scan stands. See [State]. */
    @Volatile
    var state: State = State.NotRead
        private set

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sky-nina-cache").apply { isDaemon = true }
    }

    /** Keys with a load already scheduled, so repeated draws don't re-queue an in-flight tile. */
    private val inFlight = ConcurrentHashMap.newKeySet<Pair<String, Int>>()
    /** Paths that failed to load. Without this a tile that never decodes would be re-queued and re-read on every draw. */
    private val failed = ConcurrentHashMap.newKeySet<String>()

    /** The keys a scheduled load will still accept, published by [draw]. A load queued for a key no longer here is dropped.
     *  Written by [draw] on the UI thread, read by a load on the executor. */
    @Volatile
    private var activeKeys: Set<Pair<String, Int>> = emptySet()

    /**
     * The [TileLayout.tileCorners] of drawn tiles, keyed by path and overlap step, so they are computed once per key.
     * Guarded by synchronizing on the map itself.
     */
    private val vertexCache = VertexCache()

    /** The folder that would be scanned right now. */
    val cacheFile: File?
        get() = FramingCacheReader.resolveCacheFolder(dirName())

    /**
     * Re-scan the folder and re-read its info. Evicts the NINA pixels from [store] and forgets failed paths; the scan itself
     * runs on the executor. Tile pixels are loaded lazily in [draw], not here.
     */
    fun reload() {
        // Set before submitting so a draw arriving before the scan starts sees Reading and does
        // not call reload() again.
        state = State.Reading
        store.evictNina()
        // Clearing this gives every path that failed before another chance to load after a
        // re-scan.
        failed.clear()
        submit {
            // Runs on the executor: the folder read blocks.
            state = try {
                val folder = cacheFile
                if (folder == null) {
                    State.Failed(null)
                } else {
                    when (val info = FramingCacheReader.readCacheInfo(folder)) {
                        is FramingCacheReader.CacheResult.CacheFound -> State.Ready(info.cache)
                        else -> State.Failed(info)
                    }
                }
            } catch (e: Exception) {
                // The exception path reports the raw directory setting, since the resolved folder
                // may be what threw.
                val file = File(dirName())
                State.Failed(FramingCacheReader.CacheResult.Unreadable(file, e.message ?: e.javaClass.simpleName))
            }
            onChanged()
        }
    }

    /**
     * Composite the visible tiles onto [canvas]: only the tiles [t] can see are drawn, each from the bitmap [store] holds for it.
     * A tile not yet decoded is scheduled to load and not drawn this frame; when it arrives, [onChanged] repaints.
     * Returns what was drawn.
     */
    fun draw(canvas: Canvas, t: SkyView): NinaFrame {
        // Read the volatile state once so the whole frame uses one snapshot while a scan may be
        // changing it on the executor.
        val s = state
        // The first draw starts the scan.
        if (s == State.NotRead) reload()
        // On the very first draw the snapshot is still NotRead, so this frame reports loading even
        // though reload() has just run.
        val ready = s as? State.Ready ?: return NinaFrame(drawn = 0, loading = s == State.Reading || s == State.NotRead, fieldTooWide = false, rotatedSkipped = 0, nonCommercial = false)
        val image = ready.image
        val selection = TileLayout.selectTiles(t, image.tiles) // only the tiles this view can see
        if (selection.fieldTooWide) return NinaFrame(drawn = 0, loading = false, fieldTooWide = true, rotatedSkipped = 0, nonCommercial = image.valid)

        var drawn = 0
        val toLoad = LinkedHashSet<Pair<String, Int>>()
        Paint().use { paint ->
            // Drawn in reverse so the first selected tile ends on top.
            for (tile in selection.tiles.asReversed()) {
                val path = tile.file.path
                val bytes = TileLayout.sizeFor(t, tile)

                // The key includes the decode size, so the same file at another size is loaded as
                // a separate entry.
                if (path !in failed && !store.hasNina(path, bytes)) toLoad.add(path to bytes)
                val bitmap = store.getNina(path, bytes, TileLayout.sizes) ?: continue // not decoded yet — visible, not drawn

                val b = TileLayout.overlapSteps(t, tile)
                val vertices = synchronized(vertexCache) {
                    vertexCache.getOrPut(path to b) { TileLayout.tileCorners(tile, b) }
                }
                val grid = MeshCache.grid(b)
                // Interleaved x,y pairs: two floats per mesh vertex.
                val xy = FloatArray(grid.vertexCount * 2)
                val front = BooleanArray(grid.vertexCount)
                t.projectBatch(vertices, xy, front)
                // A triangle with a vertex behind the view would draw a wrong chord, so only fully front-facing triangles are kept.
                val indices = if (front.all { it }) grid.indices else keepCompleteTriangles(grid.indices, front)
                if (indices.isEmpty()) continue

                paint.shader = bitmap.shader
                canvas.drawVertices(
                    VertexMode.TRIANGLES, xy, colors = null,
                    texCoords = TileLayout.toFloatCorners(b, bitmap.width, bitmap.height),
                    indices = indices, blendMode = BlendMode.MODULATE, paint,
                )
                drawn++
            }
            // The shader is cleared before the paint is closed.
            paint.shader = null
        }
        // Only the visible tiles that still need loading are published as wanted and scheduled.
        val visible = selection.tiles.map { it.file.path to TileLayout.sizeFor(t, it) }
        // Keeps selection order, front tile first; the single-thread executor then decodes the
        // top-most tile first.
        val scheduled = visible.filter { it in toLoad }
        // Replaced wholesale each frame, so a load still queued for a tile that scrolled out of
        // view is dropped when it runs.
        activeKeys = scheduled.toHashSet()
        scheduled.forEach { key -> scheduleLoad(key) }
        return NinaFrame(drawn, loading = scheduled.isNotEmpty(), fieldTooWide = false, selection.rotatedSkipped, image.valid, unreadable = failed.size)
    }

    /** Queue [key]'s decode on the executor unless already queued. The load is dropped if [draw] no longer wants the key or it
     *  is already decoded; a path that can't be read or decoded is added to [failed]. Either way the key leaves [inFlight]. */
    private fun scheduleLoad(key: Pair<String, Int>) {
        if (!inFlight.add(key)) return
        // If the executor has been shut down the task never runs, so the key is released here or
        // it would stay in flight forever.
        if (!submit {
            try {
                // Also re-checks the store, because an earlier queued load for the same key may
                // have decoded it already.
                if (key in activeKeys && !store.hasNina(key.first, key.second)) {
                    val bytes = try {
                        Files.readAllBytes(File(key.first).toPath())
                    } catch (_: IOException) {
                        null
                    }
                    val bitmap = bytes?.let { runCatching { store.putNina(key.first, key.second, it) }.getOrNull() }
                    // A read error, a throwing putNina and a null result all count as failure; the
                    // path is marked for every size, not just this one.
                    if (bitmap == null) failed.add(key.first)
                    onChanged()
                }
            } finally {
                inFlight.remove(key)
            }
        }) inFlight.remove(key)
    }

    /**
     * Submit [task] to the executor; returns false instead of throwing if it has been shut down. Errors thrown by the task
     * are swallowed so they don't escape into the executor.
     */
    private fun submit(task: () -> Unit): Boolean = try {
        executor.execute { runCatching(task) }
        true
    } catch (_: RejectedExecutionException) {
        false
    }

    override fun close() {
        // Interrupts a running load; later submit calls return false instead of queuing.
        executor.shutdownNow()
    }

    /** Keep only the complete, front-facing triples from a triangle list, preserving their winding order. */
    private fun keepCompleteTriangles(indices: ShortArray, front: BooleanArray): ShortArray {
        // Sized for the worst case where every triangle is kept; trimmed at the end, e.g. 6
        // indices with one triangle kept gives 3.
        val kept = ShortArray(indices.size)
        var n = 0
        var i = 0
        // Assumes a TRIANGLES list whose length is a multiple of 3.
        while (i < indices.size) {
            val corner0 = indices[i]
            val corner1 = indices[i + 1]
            val corner2 = indices[i + 2]
            if (front[corner0.toInt()] && front[corner1.toInt()] && front[corner2.toInt()]) {
                kept[n++] = corner0
                kept[n++] = corner1
                kept[n++] = corner2
            }
            i += 3
        }
        return kept.copyOf(n)
    }

    /**
     * Where the NINA cache stands. `Ready` carries only coordinates and file paths — the decoded pixels live in [store].
     */
    sealed interface State {
        data object NotRead : State             // not yet asked
        data object Reading : State             // scanning the folder now
        class Ready(val image: FramingCacheReader.TileCache) : State
        /** The folder yields nothing drawable; [error] is the scan result, or null when no folder was found. */
        class Failed(val error: FramingCacheReader.CacheResult?) : State
    }

    /** Access-ordered LRU map of tile corners, keeping at most 512 entries. */
    private class VertexCache : LinkedHashMap<Pair<String, Int>, DoubleArray>(64, 0.75f, /* accessOrder = */ true) {
        /**
         * Returning true evicts the least recently used entry, so the map never exceeds 512 keys.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, Int>, DoubleArray>) = size > 512
    }
}
