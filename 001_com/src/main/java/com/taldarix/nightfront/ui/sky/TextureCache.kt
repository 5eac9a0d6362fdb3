package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.HipsTexKey
import com.taldarix.nightfront.skymap.ImageTier
import com.taldarix.nightfront.skymap.LruCache
import com.taldarix.nightfront.skymap.RasterMath
import com.taldarix.nightfront.skymap.TileIndex
import com.taldarix.nightfront.skymap.TileSizePolicy

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlin.math.abs

import org.jetbrains.skia.Bitmap

/**
 * The sky map's image memory: one [LruCache] shared by gallery entries, HiPS tiles
 * and NINA images, each under its own kind of key. Items the cache evicts are held
 * until [clear] releases them.
 */
class TextureCache(
    capacity: Long,
    private val files: (String) -> ImageEntry?,
) {
    // Items evicted from the cache, released on the next clear().
    private val recentEntries = ArrayDeque<SizedItem>()

    /**
     * Evicted items are not released here; onEvict queues them in recentEntries until clear(), so
     * an item a caller already holds stays usable until then.
     */
    private val cache = LruCache<CacheKey, SizedItem>(
        capacity = capacity,
        weigh = ::weigh,
        onEvict = ::addRecent,
    )

    /**
     * Only storeEntry writes under an EntryKey, and it always writes a DetailValue, so this cast
     * holds.
     */
    private fun entry(key: EntryKey): DetailValue? = cache.get(key) as DetailValue?

    /**
     * The decoded image to draw behind a projection whose grid is [gridScale].
     *
     * The tier asked for is [TileSizePolicy.chooseTier]'s; when it is not in memory,
     * the image returned is the nearest allowed tier already in the cache, if any.
     */
    fun loadForZoom(gallery: String, gridScale: Double, hasDeepZoom: Boolean = false): SizedFile {
        // An unknown id draws nothing and reports THUMBNAIL.
        val file = files(gallery) ?: return SizedFile(null, ImageTier.THUMBNAIL)
        val desired: ImageTier = TileSizePolicy.chooseTier(
            gridScale,
            file.width,
            file.height,
            hasDeepZoom,
        )
        val cached = entry(EntryKey(gallery, desired))
        if (cached != null) return SizedFile(cached, desired)
        // peek, not get, so probing for fallbacks does not change recency. DEEP_ZOOM is skipped
        // because its entries are keyed per tile, never by the bare tier.
        val held = ImageTier.entries.filter {
            it != ImageTier.DEEP_ZOOM && cache.peek(EntryKey(gallery, it)) != null
        }.toSet()
        // DEEP_ZOOM is not a whole image, so the fallback search starts from COPY.
        val fallback = TileSizePolicy.nearestAllowed(
            if (desired == ImageTier.DEEP_ZOOM) ImageTier.COPY else desired,
            held,
        )
        val shown = fallback?.let { entry(EntryKey(gallery, it)) }
        // The tier reported is always the desired one, even when shown is a lower tier or null.
        return SizedFile(shown, desired)
    }

    /**
     * One whole tier of [gallery], decoded and cached; null for [ImageTier.DEEP_ZOOM]
     * or when the file is missing or cannot be read.
     */
    fun loadLevel(gallery: String, tier: ImageTier): DetailValue? {
        if (tier == ImageTier.DEEP_ZOOM) return null
        entry(EntryKey(gallery, tier))?.let { return it }
        val file = files(gallery) ?: return null
        val bitmap = try {
            when (tier) {
                ImageTier.THUMBNAIL -> file.thumbPath?.let { path ->
                    ImageDecoder.decode(Files.readAllBytes(path))
                }
                // MEDIUM and COPY read the same file and differ only in the size argument passed
                // to decode.
                ImageTier.MEDIUM -> file.imagePath?.let { path ->
                    ImageDecoder.decode(Files.readAllBytes(path), 2048)
                }
                ImageTier.COPY -> file.imagePath?.let { path ->
                    ImageDecoder.decode(Files.readAllBytes(path))
                }
                // DEEP_ZOOM never reaches here: its tiles resolve through
                // [loadDeepZoomTile]. Kept in the when so the tiers stay exhaustive.
                ImageTier.DEEP_ZOOM -> null
            }
        } catch (e: IOException) {
            // Only IOException is caught. An unreadable file is treated like a missing one, and
            // nothing is cached.
            null
        } ?: return null
        return storeEntry(EntryKey(gallery, tier), DetailValue(tier, bitmap))
    }

    private fun storeEntry(key: EntryKey, texture: DetailValue): DetailValue {
        // If another caller stored this key first, that instance is kept and the fresh one is
        // released. Callers always get the cached instance.
        val kept = cache.getOrPut(key, texture)!! as DetailValue
        if (kept !== texture) texture.release()
        return kept
    }

    /** A cached deep-zoom tile, if it is in memory. */
    fun loadDeepZoomTile(entryId: String, folderPath: String, tile: TileIndex): DetailValue? =
        entry(EntryKey(entryId, ImageTier.DEEP_ZOOM, folderPath, tile))

    /**
     * A deep-zoom tile, decoded from [file] and cached if it is not in memory yet;
     * null when the file cannot be read or decoded.
     */
    fun loadDeepZoomTileFromFile(
        entryId: String,
        folderPath: String,
        tile: TileIndex,
        file: Path,
    ): DetailValue? {
        val key = EntryKey(entryId, ImageTier.DEEP_ZOOM, folderPath, tile)
        entry(key)?.let { return it }
        val bitmap = try {
            ImageDecoder.decode(Files.readAllBytes(file))
        } catch (e: IOException) {
            null
        } ?: return null
        return storeEntry(key, DetailValue(ImageTier.DEEP_ZOOM, bitmap))
    }

    /** An already-rendered deep-zoom tile, cached so it is drawn from memory from then on. */
    fun storeDeepZoomImage(
        entryId: String,
        folderPath: String,
        tile: TileIndex,
        image: BufferedImage,
    ): DetailValue = storeEntry(
        EntryKey(entryId, ImageTier.DEEP_ZOOM, folderPath, tile),
        DetailValue(ImageTier.DEEP_ZOOM, ImageDecoder.fromBufferedImage(image)),
    )

    // ---- generic HiPS tiles -----------------------------------------------

    /** The whole-tile texture for [key], if its pixels are in memory. */
    fun getHipsTexture(key: HipsTexKey): FixedSizeItem? =
        cache.get(HipsKey(key)) as FixedSizeItem?

    /** Decode [bytes] and cache the whole-tile texture under [key]. */
    fun putHipsTexture(key: HipsTexKey, bytes: ByteArray): FixedSizeItem? {
        // If FixedSizeItem's constructor throws, the bitmap is closed before the exception is
        // rethrown.
        val item = ImageDecoder.decode(bytes)
            ?.let { bitmap -> runCatching { FixedSizeItem(bitmap) }.getOrElse { bitmap.close(); throw it } }
            ?: return null
        val stored = cache.getOrPut(HipsKey(key), item)!! as FixedSizeItem
        if (stored !== item) item.release()
        return stored
    }

    /** True once the tile's pixels are decoded and ready to draw. */
    fun hasHipsTexture(key: HipsTexKey): Boolean = cache.peek(HipsKey(key)) != null

    /** The tile reduced [level] times from its whole-tile texture, if that reduction is cached. */
    fun getReducedHipsTexture(key: HipsTexKey, level: Int): FixedSizeItem? =
        cache.get(HipsReducedKey(key, level)) as FixedSizeItem?

    /**
     * Reduce the tile held under [key] by [level] (1 to 3) and cache the result.
     * Returns null if the source has not been fetched, or the reduction does not
     * evenly divide the tile.
     */
    fun buildReducedHipsTexture(key: HipsTexKey, level: Int): FixedSizeItem? {
        // Levels 1 to 3 give divisors of 2, 4 and 8.
        require(level in 1 until 4) { "mip level $level" }
        (cache.peek(HipsReducedKey(key, level)) as FixedSizeItem?)?.let { return it }
        val source = cache.peek(HipsKey(key)) as FixedSizeItem? ?: return null
        val divisor = 1 shl level
        // Each halving needs even sides. For example, 512 at level 3 gives 64, while 500 fails
        // because 500 % 8 = 4.
        if (source.width % divisor != 0 || source.height % divisor != 0) return null
        val read = source.pixels() ?: return null
        var info = read.first
        var pixels = read.second
        var width = info.width
        var height = info.height
        // Width and height are halved together with the pixels, so each pass sees the current
        // size. For example, 512×512 at level 2 gives 256 and then 128.
        repeat(level) {
            pixels = RasterMath.halve(pixels, width, height, info.bytesPerPixel)
            width /= 2
            height /= 2
        }
        info = info.withWidthHeight(width, height)
        val bitmap = Bitmap()
        // Rows are packed tightly, width × bytesPerPixel bytes each. On failure the bitmap is
        // closed so it does not leak.
        if (!bitmap.installPixels(info, pixels, width * info.bytesPerPixel)) {
            bitmap.close()
            return null
        }
        val item = runCatching { FixedSizeItem(bitmap, level) }.getOrElse { bitmap.close(); throw it }
        val stored = cache.getOrPut(HipsReducedKey(key, level), item)!! as FixedSizeItem
        if (stored !== item) item.release()
        return stored
    }

    /**
     * The cached image of [survey] at [longestSide] pixels; else, among
     * [availableDimensions], the cached one that is larger and nearest in size,
     * then the nearest smaller one; else null.
     */
    fun getNearestSizedFile(
        survey: String,
        longestSide: Int,
        availableDimensions: IntArray,
    ): FixedSizeItem? {
        (cache.get(NinaKey(survey, longestSide)) as FixedSizeItem?)?.let { return it }
        val others = availableDimensions.filter { it != longestSide }
        // Larger sizes come first, then nearer ones. For example, with longestSide 1000 and [512,
        // 2048, 1500, 800], the order is 1500, 2048, 800, 512.
        for (dimension in others.sortedWith(
            compareBy<Int>(
                { if (it > longestSide) 0 else 1 },
                { abs(it - longestSide) },
            ),
        )) {
            // peek while scanning; get only on the hit, so only the image returned counts as used.
            if (cache.peek(NinaKey(survey, dimension)) != null) {
                return cache.get(NinaKey(survey, dimension)) as FixedSizeItem?
            }
        }
        return null
    }

    /** True once the [longestSide] image of [survey] is decoded and in memory. */
    fun hasFileSize(survey: String, longestSide: Int): Boolean =
        cache.peek(NinaKey(survey, longestSide)) != null

    /** Decode an image at [longestSide] pixels and cache it under the key. */
    fun putFileSize(
        survey: String,
        longestSide: Int,
        bytes: ByteArray,
    ): FixedSizeItem? =
        ImageDecoder.decode(bytes, longestSide)
            ?.let { bitmap -> runCatching { FixedSizeItem(bitmap) }.getOrElse { bitmap.close(); throw it } }
            ?.let { fresh ->
                val stored = cache.getOrPut(NinaKey(survey, longestSide), fresh)!! as FixedSizeItem
                if (stored !== fresh) fresh.release()
                stored
            }

    /** Drops every cached NINA image. */
    fun evictFiles() {
        for (key in cache.keys) {
            if (key is NinaKey) cache.remove(key)
        }
    }

    /** Drops every cached HiPS texture, whole and reduced. */
    fun evictHips() {
        for (key in cache.keys) {
            // Reduced textures are dropped together with the whole ones they were built from.
            if (key is HipsKey || key is HipsReducedKey) cache.remove(key)
        }
    }

    /** Drops every cached tier and deep-zoom tile of the gallery entry [entryId]. */
    fun evictFile(entryId: String) {
        for (key in cache.keys) {
            if (key is EntryKey && key.entryId == entryId) {
                cache.remove(key)
            }
        }
    }

    /** Releases the items the cache has evicted since the last call. */
    fun clear() {
        // Take a snapshot under the lock and release outside it, so addRecent is not blocked while
        // items are released.
        val pair = synchronized(recentEntries) {
            val result = recentEntries.toList()
            recentEntries.clear()
            result
        }
        pair.forEach { item ->
            when (item) {
                is DetailValue -> item.release()
                is FixedSizeItem -> item.release()
            }
        }
    }

    /**
     * fingerprint and tile are set only for DEEP_ZOOM tiles, so every tile of a folder gets its
     * own key. Whole tiers leave both null.
     */
    private data class EntryKey(
        val entryId: String,
        val level: ImageTier,
        val fingerprint: String? = null,
        val tile: TileIndex? = null,
    ) : CacheKey

    /**
     * capacity is counted in the same unit as SizedItem.size.
     */
    private fun weigh(item: SizedItem): Long = item.size

    /**
     * Shares the lock with clear(), which drains this queue.
     */
    private fun addRecent(key: CacheKey, item: SizedItem) {
        synchronized(recentEntries) {
            recentEntries.addLast(item)
        }
    }

    private data class HipsKey(val texture: HipsTexKey) : CacheKey

    private data class HipsReducedKey(val texture: HipsTexKey, val level: Int) : CacheKey

    private data class NinaKey(val file: String, val sizePx: Int) : CacheKey

    /**
     * Sealed, so the evict functions' is-checks cover every kind of key.
     */
    private sealed interface CacheKey
}
