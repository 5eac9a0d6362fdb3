/*
 * Turns an image file and a RefineResult into a SnapOutcome. loadImage decodes the file and
 * averages it to grey. render checks the frame size and cancellation, then chooses either a
 * tile-failure context or a tile sampler, and passes everything to PlateSolver3.solve. buildMasks
 * decodes the fetched tile bytes into a texture keyed by pixel.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Path
import java.util.HashMap

internal object SnapshotRenderer {
    /**
     * Loads the image at [path], checks it against the entry's size and
     * plate-solves it with what [result] learned. [isCancelled] is checked
     * before the solve.
     */
    fun render(
        path: Path,
        width: Int,
        height: Int,
        pose: PlacementPose,
        result: RefineResult,
        maxSize: Int = 2000,
        isCancelled: () -> Boolean = { false },
    ): SnapOutcome {
        val loaded = when (val loaded = loadImage(path, maxSize)) {
            is LoadResult.Failed -> return SnapOutcome.Unreadable(loaded.detail)
            is LoadResult.Loaded -> loaded
        }
        val image = loaded.image
        // Compares the source frame size reported by the decoder, not the raster's own dimensions.
        if (loaded.width != width || loaded.height != height) {
            return SnapOutcome.Unreadable(
                "the image is ${loaded.width}×${loaded.height}, not the entry's ${width}×$height")
        }
        if (isCancelled()) return SnapOutcome.Cancelled

        // Any failed tile selects a context instead of a sampler; for example, matched 5 and
        // resolved 2 give TilesNotLoaded(2, 3, folder != null).
        val tileState = if (result.matchedCount > 0)
            TilesNotLoaded(result.resolvedCount, result.matchedCount - result.resolvedCount,
                result.params.folder != null)
        else null
        // A sampler is only built when no tile failed, and it is still null if no tile decoded.
        val sampler = if (tileState != null) null else buildMasks(result)
        // Checked again because decoding every tile in buildMasks can take a while.
        if (isCancelled()) return SnapOutcome.Cancelled
        return PlateSolver3.solve(
            image, pose, width, height,
            result.data,
            survey = sampler?.let { FloatFunction3(it::sample) },
            retryable = result.resolvedCount > 0,
            retryableWithoutStars = result.valid,
            context = tileState,
            isCancelled = isCancelled,
        )
    }

    /** The grey-level raster plus the frame size reported by the loader. */
    sealed interface LoadResult {
        class Loaded(val image: SnapImage, val width: Int, val height: Int) : LoadResult
        class Failed(val detail: String) : LoadResult
    }

    /** Decodes the image at [path] and averages its RGB channels into grey levels. */
    fun loadImage(path: Path, maxSize: Int): LoadResult {
        val decoded = when (val decoded = ImageFileLoader(path, allowSubsampling = false)
            .loadImage(maxSize)) {
            is DegreeFormat.LoadFailure -> return LoadResult.Failed(decoded.message)
            is DegreeFormat.LoadSuccess -> decoded
        }
        val image = decoded.image
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        // Fills the array with packed ARGB ints, row by row, using a scan width of w.
        image.getRGB(0, 0, w, h, pixels, 0, w)
        val pixelCount = w * h
        val gray = FloatArray(pixelCount) { i ->
            val rgb = pixels[i]
            ((rgb shr 16 and 0xFF) + (rgb shr 8 and 0xFF) + (rgb and 0xFF)) / 3f
        }
        return LoadResult.Loaded(
            SnapImage(w, h, gray),
            decoded.sourceWidthPx,
            decoded.sourceHeightPx,
        )
    }

    /** Null when no tile decoded. */
    fun buildMasks(result: RefineResult): HipsTexture? {
        val masks = HashMap<Long, ShortArray>()
        result.starMasks.forEach { (pixel, bytes) ->
            HipsTexture.decodeTile(bytes, result.params.tileWidth)?.let { masks[pixel] = it }
        }
        // Returning null makes render pass no survey sampler to the solver.
        if (masks.isEmpty()) return null
        return HipsTexture(result.level, masks, result.params.tileWidth)
    }
}
