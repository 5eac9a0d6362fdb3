package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.HipsTileDraw
import com.taldarix.nightfront.skymap.ImageLayers
import com.taldarix.nightfront.skymap.ImageStar
import com.taldarix.nightfront.skymap.MeshCache
import com.taldarix.nightfront.skymap.ScaleFitter
import com.taldarix.nightfront.skymap.TileCache

import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode

/**
 * Projects and draws the HiPS imagery: each loaded tile becomes one
 * textured triangle mesh, drawn through the view's screen projection.
 */
internal object ImageryRenderer {

    /**
     * Draws every tile of every layer with the bitmap from [bitmapFor],
     * tinted when the layer says so. Returns the triangles drawn.
     */
    fun drawImagery(
        canvas: Canvas,
        view: SkyView,
        layers: ImageLayers,
        cache: TileCache,
        bitmapFor: (ImageStar) -> MipmappedBitmap?,
        /** Optional level picker: a smaller level fitted to the mesh's
         *  on-screen size replaces the [bitmapFor] bitmap. */
        bitmapAtLevel: ((ImageStar, Int) -> MipmappedBitmap?)? = null,
        overscan: Double = 1.05,
        /** When non-null, every bitmap a tile was actually drawn with is
         *  added. */
        usedBitmaps: MutableSet<MipmappedBitmap>? = null,
    ): Int {
        var triangles = 0
        val width = view.widthPx.toFloat()
        val height = view.heightPx.toFloat()
        Paint().use { paint ->
            for (layer in layers.items) {
                // The paint is reused across layers, so the filter is set for every layer,
                // including null for untinted ones.
                paint.colorFilter = if (layer.isNonSource) tintFilter else null
                for (rect in layer.tiles) {
                    val anchor = bitmapFor(rect.texture)
                    // A tile with no bitmap is skipped and adds nothing to the triangle count.
                    if (anchor == null) continue
                    val mesh = buildMesh(
                        view, layer.nside, layer.survey.isGalactic, rect, cache,
                        width, height
                    ) ?: continue
                    var bitmap = anchor
                    // Hidden textures always keep the anchor bitmap.
                    if (bitmapAtLevel != null && !rect.texture.isInvalid) {
                        val levelWant = ScaleFitter.fit(
                            mesh.positions, mesh.texCoords, mesh.indices,
                            width, height, overscan
                        )
                        // levelWant below 1 means the source resolution is wanted.
                        if (levelWant >= 1) {
                            val decoded = bitmapAtLevel(rect.texture, levelWant)
                            // A level outside 1..levelWant keeps the source bitmap.
                            if (decoded != null && decoded.level in 1..levelWant) {
                                // The mesh's texCoords are in source pixels;
                                // rescale to the smaller level's pixel space.
                                val scale = 1f / (1 shl decoded.level)
                                // Each level halves the pixel size, e.g. level 2 → scale 0.25, so
                                // texCoord 512 → 128. The array is fresh from buildMesh, so
                                // nothing shared is changed.
                                for (i in mesh.texCoords.indices) mesh.texCoords[i] *= scale
                                bitmap = decoded
                            }
                        }
                    }
                    // Records the bitmap actually drawn, which is the smaller level when one
                    // replaced the anchor.
                    usedBitmaps?.add(bitmap)
                    paint.shader = bitmap.shader
                    // The timed branch runs only when a timer is set; otherwise the draw costs no
                    // clock reads.
                    val timer = TimingHooks.statsCallback
                    if (timer == null) {
                        canvas.drawVertices(
                            VertexMode.TRIANGLES,
                            mesh.positions,
                            null, // no vertex colors — pure texture
                            mesh.texCoords,
                            mesh.indices,
                            BlendMode.MODULATE,
                            paint
                        )
                    } else {
                        val start = System.nanoTime()
                        canvas.drawVertices(
                            VertexMode.TRIANGLES,
                            mesh.positions,
                            null, // no vertex colors — pure texture
                            mesh.texCoords,
                            mesh.indices,
                            BlendMode.MODULATE,
                            paint
                        )
                        timer("imagery: drawVertices", System.nanoTime() - start)
                    }
                    // Three indices per triangle. After filtering, only whole triangles remain, so
                    // the division is exact.
                    triangles += mesh.indices.size / 3
                }
            }
            // Clears the last tile's shader and filter before the paint is closed.
            paint.shader = null
            paint.colorFilter = null
        }
        return triangles
    }

    /** Interleaved screen positions (x,y), source-pixel texture coords,
     *  and the triangle indices. */
    class Mesh(
        val positions: FloatArray,
        val texCoords: FloatArray,
        val indices: ShortArray,
    )

    /** Mapped HiPS-space coordinates in, screen-space mesh out. */
    fun buildMesh(
        view: SkyView,
        imageOrder: Int,
        mirrored: Boolean,
        rect: HipsTileDraw,
        cache: TileCache,
        width: Float,
        height: Float,
    ): Mesh? {
        val tile = MeshCache.forCell(rect.order, rect.ipix, imageOrder)
        val count = tile.vertexCount
        val directions = cache.directionsFor(rect.order, rect.ipix, tile, mirrored)
        /**
         * Two floats (x, y) per vertex, filled by projectBatch.
         */
        val screen = FloatArray(2 * count)
        val front = BooleanArray(count)
        view.projectBatch(directions, screen, front)

        // Skip the tile when the bounding box of its front vertices misses
        // the screen.
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        /**
         * Stays true only if no vertex is behind the view. In that case the tile's own index list
         * is used unfiltered.
         */
        var allFront = true
        for (i in 0 until count) {
            if (!front[i]) {
                allFront = false
                continue
            }
            val x = screen[2 * i]
            val y = screen[2 * i + 1]
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        /**
         * When every vertex is behind the view, minX stays at Float.MAX_VALUE, which exceeds
         * width, so the tile is skipped here too.
         */
        if (maxX < 0f || minX > width || maxY < 0f || minY > height) return null

        /**
         * Triangles with any vertex behind the view are dropped whole, not clipped.
         */
        val indices = if (allFront) tile.indices else keepWholeTriangles(tile.indices, front)
        /**
         * If every triangle straddles the back, nothing is left to draw and the tile is skipped.
         */
        if (indices.isEmpty()) return null
        val texCoords = FloatArray(2 * count)
        /**
         * A new array on every call. drawImagery rescales it in place, so it must never be shared
         * between tiles.
         */
        rect.map.fillVertices(tile, texCoords)
        return Mesh(screen, texCoords, indices)
    }

    /** Keeps only the triangles whose three vertices are all in front of
     *  the view. */
    private fun keepWholeTriangles(indices: ShortArray, front: BooleanArray): ShortArray {
        // Sized for the case where every triangle is kept, then trimmed to n.
        val kept = ShortArray(indices.size)
        var n = 0
        for (t in indices.indices step 3) {
            val i0 = indices[t]
            val i1 = indices[t + 1]
            val i2 = indices[t + 2]
            // Index values are Shorts, so they address at most 32767 vertices.
            if (front[i0.toInt()] && front[i1.toInt()] && front[i2.toInt()]) {
                kept[n++] = i0; kept[n++] = i1; kept[n++] = i2
            }
        }
        return kept.copyOf(n)
    }

    /** Filter for tinted layers: colors pass through, alpha follows the
     *  pixel's brightness so near-black pixels turn transparent. */
    private val tintFilter = ColorFilter.makeMatrix(
        ColorMatrix(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            120f, 120f, 120f, 0f, -0.2f,
        )
    )
}
