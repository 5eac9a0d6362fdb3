package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.LruCache as ByteBudgetCache
import com.taldarix.nightfront.skymap.HipsTexKey as ImageStar
import com.taldarix.nightfront.skymap.ImageTier
import com.taldarix.nightfront.skymap.RasterMath as PixelReducer
import com.taldarix.nightfront.skymap.TierPolicy
import com.taldarix.nightfront.skymap.TileId
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.skia.Bitmap

/**
 * A byte-budgeted cache of Skia textures: the tiers and deep-zoom tiles of deep-sky entries, HiPS panorama
 * levels and NINA decks. Evicted textures are queued and closed by [clearPending].
 */
internal class ImageCache(
    capBytes: Long,
    /** Looks up the files of a gallery entry by its id. */
    private val fileLookup: (String) -> ThumbnailEntry?,
) {
    /** Evicted textures waiting for [clearPending]. */
    private val pending = ArrayDeque<ByteSized>()

    /**
     * The eviction callback only queues the value under the pending lock. Nothing is closed here,
     * so a texture a caller still holds is not freed during eviction.
     */
    private val cache = ByteBudgetCache<CacheKey, ByteSized>(capBytes, ::weigh) { key, value ->
        synchronized(pending) { pending.addLast(value) }
    }

    /** The texture already cached for [key], or null. */
    private fun getCached(key: EntryKey): BitmapTexture? = cache.get(key) as BitmapTexture?

    /**
     * The best texture of deep-sky [entryId] for a display window of [screenWidthPx], plus the tier wanted for it.
     * The texture may be null (nothing cached yet).
     */
    fun resolve(entryId: String, screenWidthPx: Double, fovFourX: Boolean = false): BitmapBinding {
        // With no gallery entry there is no texture, and THUMBNAIL is the wanted tier.
        val files = fileLookup(entryId) ?: return BitmapBinding(null, ImageTier.THUMBNAIL)
        val tier = TierPolicy.pickTier(screenWidthPx, files.copyWidth, files.copyHeight, fovFourX)
        getCached(EntryKey(entryId, tier))?.let { return BitmapBinding(it, tier) }
        // DEEP_ZOOM is tiles, never one bitmap: the fallback must be a cached single-image level.
        val available = ImageTier.entries.filter { it != ImageTier.DEEP_ZOOM && cache.peek(EntryKey(entryId, it)) != null }.toSet()
        // A DEEP_ZOOM wish searches around COPY, the nearest level that is one bitmap.
        val nearest = TierPolicy.nearestAvailable(if (tier == ImageTier.DEEP_ZOOM) ImageTier.COPY else tier, available)
        // The tier returned is always the wanted one, even when the texture comes from another
        // tier, so the caller knows which level to load.
        return BitmapBinding(nearest?.let { getCached(EntryKey(entryId, it)) }, tier)
    }

    /**
     * Loads one tier of [entryId] into the cache from its file on disk, or returns the one already cached.
     */
    fun loadLevel(entryId: String, tier: ImageTier): NinaDecodeResult {
        // Deep zoom is filled tile by tile through loadTileFromFile or storeTileImage.
        if (tier == ImageTier.DEEP_ZOOM) {
            return NinaDecodeResult.Failure("the deep-zoom level is tiles, never one image")
        }
        getCached(EntryKey(entryId, tier))?.let { return NinaDecodeResult.Success(it) }
        val files = fileLookup(entryId)
            ?: return NinaDecodeResult.Failure("the entry or its files are not in the gallery")
        // THUMBNAIL decodes the thumbnail file. Every other tier decodes the display copy.
        val file = if (tier == ImageTier.THUMBNAIL) files.thumbnail else files.copy
        if (file == null) {
            return NinaDecodeResult.Failure("it has no ${if (tier == ImageTier.THUMBNAIL) "thumbnail" else "display copy"} file")
        }
        val bytes = try {
            Files.readAllBytes(file)
        } catch (e: IOException) {
            return NinaDecodeResult.Failure("$file could not be read", e)
        }
        // The medium tier is downsampled to 2048 px while decoding.
        val bitmap = (if (tier == ImageTier.MEDIUM) BitmapConverter.fromEncodedScaled(bytes, 2048)
                     else BitmapConverter.fromEncoded(bytes)) ?: return NinaDecodeResult.Failure(
            "Skia could not decode the ${bytes.size} bytes of $file")
        // If the same level was cached after the check above, that texture wins and this one is
        // closed.
        return NinaDecodeResult.Success(putOrGetCached(EntryKey(entryId, tier), BitmapTexture(tier, bitmap)))
    }

    /** Caches [texture] under [key] - unless one is already cached there, which wins and frees [texture]. */
    private fun putOrGetCached(key: EntryKey, texture: BitmapTexture): BitmapTexture {
        // The identity check tells whether texture became resident. The losing copy is closed so
        // its native pixels are freed at once.
        val existing = cache.getOrPut(key, texture)!! as BitmapTexture
        if (existing !== texture) texture.close()
        return existing
    }

    /** The cached deep-zoom [tile] of [entryId] at the tiles directory's [fingerprint], or null. */
    fun loadTile(entryId: String, fingerprint: String, tile: TileId): BitmapTexture? =
        getCached(EntryKey(entryId, ImageTier.DEEP_ZOOM, fingerprint, tile))

    /**
     * Loads one encoded deep-zoom tile into the cache, or null if it cannot be read or decoded.
     */
    fun loadTileFromFile(entryId: String, fingerprint: String, tile: TileId, file: Path): BitmapTexture? {
        val key = EntryKey(entryId, ImageTier.DEEP_ZOOM, fingerprint, tile)
        getCached(key)?.let { return it }
        // A read failure and a decode failure both give null.
        val bitmap = try {
            BitmapConverter.fromEncoded(Files.readAllBytes(file))
        } catch (e: IOException) {
            null
        } ?: return null
        return putOrGetCached(key, BitmapTexture(ImageTier.DEEP_ZOOM, bitmap))
    }

    /**
     * Converts [image] to a Skia bitmap and caches it as the deep-zoom [tile].
     */
    fun storeTileImage(entryId: String, fingerprint: String, tile: TileId, image: BufferedImage): BitmapTexture =
        putOrGetCached(EntryKey(entryId, ImageTier.DEEP_ZOOM, fingerprint, tile),
            BitmapTexture(ImageTier.DEEP_ZOOM, BitmapConverter.fromBufferedImage(image)))

    // HiPS panorama levels and NINA decks share the same byte budget under their own keys.

    fun getHips(texture: ImageStar): MipmappedBitmap? = cache.get(HipsKey(texture)) as MipmappedBitmap?

    fun putHips(texture: ImageStar, bytes: ByteArray): MipmappedBitmap? {
        val bitmap = BitmapConverter.fromEncoded(bytes) ?: return null
        // If wrapping throws, the bare bitmap is closed before rethrowing so it is not leaked.
        val mipmapped = try {
            MipmappedBitmap(bitmap)
        } catch (t: Throwable) {
            bitmap.close()
            throw t
        }
        val resident = cache.getOrPut(HipsKey(texture), mipmapped)!! as MipmappedBitmap
        // A losing MipmappedBitmap is released, not closed, the same way clearPending handles it.
        if (resident !== mipmapped) mipmapped.release()
        return resident
    }

    fun containsHips(texture: ImageStar): Boolean = cache.peek(HipsKey(texture)) != null

    /**
     * The cached `1/2^level`-reduced copy of [texture], or null.
     */
    fun getHipsReduced(texture: ImageStar, level: Int): MipmappedBitmap? = cache.get(HipsReducedKey(texture, level)) as MipmappedBitmap?

    /**
     * Box-averages [texture]'s cached level down by `2^level` and caches the result. Null when the texture is not
     * cached, its size is not divisible by `2^level`, or its pixels cannot be read back or installed.
     */
    fun reduceHips(texture: ImageStar, level: Int): MipmappedBitmap? {
        // Only levels 1 to 3 are accepted, a factor of 2, 4 or 8.
        require(level in 1..3) { "mip level $level" }
        (cache.peek(HipsReducedKey(texture, level)) as MipmappedBitmap?)?.let { return it }
        val source = cache.peek(HipsKey(texture)) as MipmappedBitmap? ?: return null
        val factor = 1 shl level
        // Every halving needs even sides. Level 2 on 1000x600 gives 250x150, but 1002x600 is
        // refused.
        if (source.width % factor != 0 || source.height % factor != 0) return null
        val (sourceInfo, srcPixels) = source.readPixels() ?: return null
        var pixels = srcPixels
        var width = sourceInfo.width
        var height = sourceInfo.height
        // Each pass halves both sides, so level 3 turns 2048x1024 into 256x128.
        repeat(level) {
            pixels = PixelReducer.halve(pixels, width, height, sourceInfo.bytesPerPixel)
            width /= 2
            height /= 2
        }
        val bitmap = Bitmap()
        val info = sourceInfo.withWidthHeight(width, height)
        // The row stride is the reduced width times the bytes per pixel, so 256 px at 4 bytes is
        // 1024. On failure the still-empty bitmap is closed.
        if (!bitmap.installPixels(info, pixels, width * sourceInfo.bytesPerPixel)) {
            bitmap.close()
            return null
        }
        val reduced = try {
            MipmappedBitmap(bitmap, level)
        } catch (t: Throwable) {
            bitmap.close()
            throw t
        }
        val resident = cache.getOrPut(HipsReducedKey(texture, level), reduced)!! as MipmappedBitmap
        if (resident !== reduced) reduced.release()
        return resident
    }

    /**
     * The cached deck of [fileHash] at [desired] px, else the closest cached one among [availableSizes], larger
     * sizes first; null when none is cached.
     */
    fun getNina(fileHash: String, desired: Int, availableSizes: IntArray): MipmappedBitmap? =
        cache.get(NinaKey(fileHash, desired)) as MipmappedBitmap?
            ?: availableSizes
                .filter { it != desired }
                .sortedWith(compareBy({ if (it > desired) 0 else 1 }, { kotlin.math.abs(it - desired) }))
                .firstOrNull { cache.peek(NinaKey(fileHash, it)) != null }
                ?.let { cache.get(NinaKey(fileHash, it)) as MipmappedBitmap? }

    /**
     * Whether the deck of [fileHash] at [size] px is cached. [size] is part of the key, so a deck of another size
     * is another entry.
     */
    fun hasNina(fileHash: String, size: Int): Boolean = cache.peek(NinaKey(fileHash, size)) != null

    fun putNina(fileHash: String, size: Int, bytes: ByteArray): MipmappedBitmap? {
        // The deck is decoded already scaled to size px, which is why size is part of the key.
        val bitmap = BitmapConverter.fromEncodedScaled(bytes, size) ?: return null
        val mipmapped = try {
            MipmappedBitmap(bitmap)
        } catch (t: Throwable) {
            bitmap.close()
            throw t
        }
        val resident = cache.getOrPut(NinaKey(fileHash, size), mipmapped)!! as MipmappedBitmap
        if (resident !== mipmapped) mipmapped.release()
        return resident
    }

    /** Drops every cached NINA deck. */
    fun evictNina() {
        // The filtered list is a separate list, so removing entries while walking it does not
        // disturb the walk.
        cache.keys().filterIsInstance<NinaKey>().forEach(cache::remove)
    }

    /** Drops every cached HiPS panorama level and its reductions. */
    fun evictHips() {
        cache.keys().filter { it is HipsKey || it is HipsReducedKey }.forEach(cache::remove)
    }

    /** Drops every cached tile and tier of [entryId]. */
    fun evictEntry(entryId: String) {
        cache.keys().filterIsInstance<EntryKey>().filter { it.entryId == entryId }.forEach(cache::remove)
    }

    /** Closes the textures evicted since the last call. */
    fun clearPending() {
        // The queue is copied and cleared under the lock and closed outside it, so the eviction
        // callback never waits on a close.
        val drained = synchronized(pending) { pending.toList().also { pending.clear() } }
        drained.forEach {
            // A BitmapTexture is closed and a MipmappedBitmap is released. Any other ByteSized
            // leaves the queue without either.
            when (it) {
                is BitmapTexture -> it.close()
                is MipmappedBitmap -> it.release()
            }
        }
    }

    /**
     * Values are weighed by their own byte count, so the cap limits texture bytes, not the number
     * of entries.
     */
    private fun weigh(texture: ByteSized): Long = texture.byteCount

    private sealed interface CacheKey
    /** A deep-sky level; [level] is [ImageTier.DEEP_ZOOM] only with the tile coordinates and tiles fingerprint. */
    private data class EntryKey(val entryId: String, val level: ImageTier, val fingerprint: String? = null, val tile: TileId? = null) : CacheKey
    private data class HipsKey(val texture: ImageStar) : CacheKey
    /** A `1/2^level`-reduced copy of [texture]. */
    private data class HipsReducedKey(val texture: ImageStar, val level: Int) : CacheKey
    /**
     * The pixel size is in the key, so one file can be cached as several decks of different sizes.
     */
    private data class NinaKey(val file: String, val sizePx: Int) : CacheKey
}
