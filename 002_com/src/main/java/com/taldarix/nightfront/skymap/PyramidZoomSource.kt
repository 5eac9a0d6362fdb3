/*
 * Builds and serves a deep-zoom tile pyramid for a gallery entry's linked original. prepare
 * streams the whole original through readRows, writes each tile into the cache as it is emitted,
 * publishes progress in states, and writes a manifest only after a full decode. covers and
 * tilePath then find the cached result. requestTile cuts one tile's rectangle on demand through
 * the same readRows path. Callers see build progress through buildState.
 */
package com.taldarix.nightfront.skymap

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * The deep zoom of gallery originals: an original is read once, row by row, into a tile pyramid in [cache] (under its
 * entry id and the original's fingerprint), whose tiles are drawn as they are written; a tile wanted before then is
 * cut from the original on request.
 */
internal class PyramidZoomSource(private val cache: PyramidCache = PyramidCache()) : DeepZoomSource {
    /**
     * Holds the latest build state per entry id; prepare overwrites it at each step, and nothing
     * here ever removes an entry.
     */
    private val states = ConcurrentHashMap<String, TileBuildState>()

    /**
     * Null when there is no original or PyramidGeometry's constructor throws for these sizes, so
     * bad sizes disable deep zoom instead of failing.
     */
    private fun geometryOf(entry: GalleryEntry): PyramidGeometry? {
        val original = entry.original ?: return null
        return runCatching { PyramidGeometry(original.width, original.height, entry.width, entry.height) }.getOrNull()
    }

    override fun buildState(entryId: String): TileBuildState? = states[entryId]

    override fun canDeepZoom(entry: GalleryEntry): Boolean = geometryOf(entry)?.hasLevels() == true

    override fun covers(entry: GalleryEntry): Boolean {
        val original = entry.original ?: return false
        // Coverage means a manifest exists for this id and fingerprint; the manifest is read
        // against the current geometry.
        return cache.readManifest(entry.id, original.fingerprint, geometryOf(entry)) != null
    }

    override fun tilePath(entry: GalleryEntry, tile: TileId): Path? {
        val original = entry.original ?: return null
        // Null when the cache gives no path or the tile has not been written yet.
        return cache.resolveTileFile(entry.id, original.fingerprint, tile, EXTENSION)?.takeIf { Files.isRegularFile(it) }
    }

    override fun prepare(entry: GalleryEntry) {
        val original = entry.original ?: return run { states[entry.id] = TileBuildState.NotLinked }
        val geometry = geometryOf(entry)?.takeIf { it.hasLevels() } ?: return run { states[entry.id] = TileBuildState.NotNeeded }
        if (covers(entry)) return run { states[entry.id] = TileBuildState.Ready }
        // With no cache folder, prepare returns and leaves the state set by any earlier call.
        if (cache.resolveDir(entry.id, original.fingerprint) == null) return
        val total = geometry.totalTileCount()
        var written = 0
        var changed = false
        states[entry.id] = TileBuildState.Building(0, total)
        // accept compares the decoder's reported size with the linked one. On a mismatch it sets
        // changed and refuses, so no builder is made and no tile is written.
        val outcome = readRows(original, null, 0 until geometry.levels, geometry.tileSizePx, { width, height ->
            changed = width != original.width || height != original.height
            !changed
        }) { level, column, row, tile ->
            val file = cache.resolveTileFile(entry.id, original.fingerprint, TileId(level, column, row), EXTENSION)!!
            Files.createDirectories(file.parent)
            ImageIO.write(tile, EXTENSION, file.toFile())
            // Progress counts written tiles against the pyramid total, for example Building(3,
            // 21).
            states[entry.id] = TileBuildState.Building(++written, total)
        }
        states[entry.id] = when {
            // changed is checked first, so a refused size reports OriginalChanged whatever outcome
            // readRows returned.
            changed -> TileBuildState.OriginalChanged(dimensionsMatch = false)
            outcome is ReadOutcome.Failed && outcome.source == FailureKind.NOT_FOUND -> TileBuildState.OriginalMissing(original.path)
            outcome is ReadOutcome.Failed -> TileBuildState.Unreadable(outcome.source, outcome.message)
            outcome is ReadOutcome.Decoded -> {
                // The manifest is written only after a full decode, and covers looks for exactly
                // this manifest.
                cache.writeManifest(entry.id, original.fingerprint, PyramidManifest(
                    originalWidth = original.width, originalHeight = original.height, copyWidth = entry.width,
                    copyHeight = entry.height, tileSizePx = geometry.tileSizePx, levels = geometry.levels,
                    extension = EXTENSION, builtAtUtc = Instant.now().toString()))
                TileBuildState.Ready
            }
            else -> TileBuildState.NotBuilt
        }
    }

    override fun requestTile(entry: GalleryEntry, tile: TileId, onReady: (BufferedImage?) -> Unit) {
        val original = entry.original
        val geometry = geometryOf(entry)
        // A missing original, missing geometry or out-of-range tile answers null at once.
        if (original == null || geometry == null || !geometry.containsTile(tile)) return onReady(null)
        val (x, y, width, height) = geometry.tileBounds(tile)
        var cut: BufferedImage? = null
        // Reading just the tile's rectangle at that single level makes the one emitted image the
        // cut.
        readRows(original, Rectangle(x, y, width, height), tile.level..tile.level, geometry.tileSizePx, { _, _ -> true }) { _, _, _, image ->
            cut = image
        }
        // Called on this thread; cut stays null when no tile was emitted.
        onReady(cut)
    }

    /**
     * Feeds the rows of [original] (all of it, or [region]) to a pyramid of [levels]; [accept] is told the file's size
     * first and may refuse it.
     */
    private fun readRows(
        original: OriginalLink,
        region: Rectangle?,
        levels: IntRange,
        tileSizePx: Int,
        accept: (Int, Int) -> Boolean,
        onTile: (Int, Int, Int, BufferedImage) -> Unit,
    ): ReadOutcome {
        // Stays null unless reportSize accepts, so every row of a refused file is ignored.
        var builder: PyramidTileBuilder? = null
        return ImageFileLoader(Path.of(original.path)).readRegion(region, sink = object : ImageFileLoader.RowSink {
            override fun reportSize(sourceWidth: Int, sourceHeight: Int, regionWidth: Int, regionHeight: Int) {
                if (accept(sourceWidth, sourceHeight)) builder = PyramidTileBuilder(regionWidth, regionHeight, levels, tileSizePx, onTile)
            }

            override fun acceptRow(sourceY: Int, rgb: IntArray) {
                builder?.feedRow(rgb)
            }
        })
    }

    private companion object {
        const val EXTENSION = "png"
    }
}
