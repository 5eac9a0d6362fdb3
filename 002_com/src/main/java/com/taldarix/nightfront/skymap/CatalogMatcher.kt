package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Screen geometry helpers for placed catalog frames on the sky map: draw order, hit-testing,
 * outlines, mesh density and near-zoom tile selection.
 */
internal object CatalogMatcher {

    /**
     * The placed [entries], sorted by capture date oldest first (so the newest ends on top), falling back
     * to the posting time where a frame has no known capture date; ties keep the list order. [selectedId],
     * when found, is moved to the very end.
     */
    fun orderedEntries(entries: List<GalleryEntry>, selectedId: String? = null): List<GalleryEntry> {
        // Indexing before sorting makes the original list position the last tie-breaker, so frames
        // with equal capture and posting times keep their order. Frames without a placement are
        // dropped here.
        val self = entries.withIndex().filter { it.value.placement != null }
            .sortedWith(compareBy<IndexedValue<GalleryEntry>>({ sortInstant(it.value) }, { postedInstant(it.value) }, { it.index }))
            .map { it.value }
        if (selectedId == null) return self

        // Move the selected frame to the top of the draw order.
        val at = self.indexOfFirst { it.id == selectedId }
        // An id that is not found, or is already last (already on top), returns the sorted list
        // unchanged.
        return if (at < 0 || at == self.lastIndex) self else self.filterIndexed { i, _ -> i != at } + self[at]
    }

    /** The sort key: the capture date, or — for a frame with no date — when it was posted. */
    fun sortInstant(entry: GalleryEntry): Instant = captureInstant(entry) ?: postedInstant(entry)

    /**
     * The capture date as an instant (UTC midnight), or null when the frame has no usable date.
     * The end of the range is preferred, falling back to its start.
     */
    fun captureInstant(entry: GalleryEntry): Instant? {
        val captured = entry.captured ?: return null
        val date = captured.to ?: captured.from ?: return null
        // Only the first ten characters are parsed, so a "YYYY-MM-DD" prefix followed by a time
        // still parses. Anything that fails to parse yields null, which sorts the frame by its
        // posting time instead.
        return runCatching { LocalDate.parse(date.trim().take(10)).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
    }

    /** When the frame was posted, or the epoch when it has no parseable timestamp. */
    fun postedInstant(entry: GalleryEntry): Instant =
        entry.postedAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.EPOCH

    /**
     * Whether screen point ([x], [y]) lies inside [wcs]'s actual footprint: inverse-project the screen
     * point to its sky direction, then require that direction to land inside the WCS's pixel
     * rectangle. Used for tap hit-testing ([idsCoveringPoint]).
     */
    fun containsPoint(view: SkyView, wcs: TanWcs, x: Double, y: Double): Boolean {
        val sky = view.unproject(x, y) ?: return false
        val pixel = wcs.skyToPixel(sky.ra, sky.dec) ?: return false
        val px = pixel.first
        val py = pixel.second
        // The footprint's outer edges are 0.5 and width + 0.5, the same pixel coordinates that
        // outlinePoints traces.
        return px in 0.5..(wcs.width + 0.5) && py in 0.5..(wcs.height + 0.5)
    }

    /**
     * Ids of the placed frames whose footprint contains ([x], [y]) — the ones a tap *could* open.
     * Newest first. A point outside every footprint gives an empty list.
     */
    fun idsCoveringPoint(view: SkyView, entries: List<GalleryEntry>, x: Double, y: Double): List<String> =
        orderedEntries(entries).asReversed()
            .filter { entry -> entry.placement?.let { containsPoint(view, it.wcs, x, y) } == true }
            .map { it.id }

    /**
     * The id to open after the one that was open, wrapping at the end, or the first id when
     * [currentId] is not among [ids].
     */
    fun nextId(ids: List<String>, currentId: String?): String? {
        if (ids.isEmpty()) return null
        val index = if (currentId == null) -1 else ids.indexOf(currentId)
        // Wraps to the start. For example, with 3 ids and the current one at index 2, (2 + 1) % 3
        // = 0 gives the first id.
        return if (index < 0) ids.first() else ids[(index + 1) % ids.size]
    }

    /**
     * The outline of [wcs]'s footprint on screen - every edge sampled at [samples] points, closed by
     * repeating the first point. Points that cannot be projected are null.
     */
    fun outlinePoints(view: SkyView, wcs: TanWcs, samples: Int = 24): List<ScreenPoint?> {
        val w = wcs.width.toDouble()
        val h = wcs.height.toDouble()
        val pixels = ArrayList<Pair<Double, Double>>(samples * 4 + 1)
        // Each side runs from one corner up to, but not including, the next corner, which starts
        // the following side. Corners therefore sit at indices 0, samples, 2 * samples and 3 *
        // samples.
        for (i in 0 until samples) pixels.add((0.5 + w * i / samples) to 0.5)
        for (i in 0 until samples) pixels.add((0.5 + w) to (0.5 + h * i / samples))
        for (i in 0 until samples) pixels.add((0.5 + w - w * i / samples) to (0.5 + h))
        for (i in 0 until samples) pixels.add(0.5 to (0.5 + h - h * i / samples))
        // This gives 4 * samples + 1 points, which matches the capacity reserved above.
        pixels.add(pixels.first()) // close the ring
        return pixels.map { (px, py) ->
            wcs.pixelToSky(px, py)?.let { sky -> view.project(sky.raDeg, sky.decDeg) }
        }
    }

    /**
     * The screen bounds (minX, minY, maxX, maxY) of the projected [points], skipping null points,
     * or null when no point was projected.
     */
    fun bounds(points: List<ScreenPoint?>): DoubleArray? {
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY

        for (point in points) {
            if (point == null) continue

            minX = minOf(minX, point.x)
            minY = minOf(minY, point.y)
            maxX = maxOf(maxX, point.x)
            maxY = maxOf(maxY, point.y)
        }

        // minX stays infinite only when every point was null.
        return if (minX.isFinite()) doubleArrayOf(minX, minY, maxX, maxY) else null
    }

    /** Whether a projected frame's [bounds] can overlap the screen at all. */
    fun overlapsView(view: SkyView, bounds: DoubleArray?): Boolean =
        bounds != null && bounds[2] >= 0 && bounds[0] <= view.widthPx && bounds[3] >= 0 && bounds[1] <= view.heightPx

    // ── Adaptive mesh density (screen px) ──────────────────────────────────────────────────────
    //
    // Each overlay picks the coarsest subdivision whose worst midpoint sag is under half a pixel,
    // so a small frame gets a coarse mesh and a big zoomed frame a fine one.

    /** Largest edge length of [wcs]'s footprint outline on screen (px), or null if any outline point cannot be projected. */
    fun maxOutlineStep(view: SkyView, wcs: TanWcs, samples: Int = 24): Double? {
        val outline = outlinePoints(view, wcs, samples)
        // The check is all-or-nothing, because the edge sums below dereference every point with
        // !!.
        if (outline.any { it == null }) return null
        fun length(from: Int, to: Int): Double {
            var sum = 0.0
            for (i in from until to) {
                val a = outline[i]!!
                val b = outline[i + 1]!!
                sum += hypot(b.x - a.x, b.y - a.y)
            }
            return sum
        }
        // Each term is a whole side: the sum of its samples segments between two corner indices.
        // For example, with samples = 24 the second side spans indices 24 to 48.
        return maxOf(length(0, samples), length(samples, 2 * samples), length(2 * samples, 3 * samples), length(3 * samples, 4 * samples))
    }

    /**
     * On-screen size of [wcs]'s footprint (px): its longest outline edge, or, where the outline does not
     * project, an estimate from the frame's angular size.
     */
    fun screenExtent(view: SkyView, wcs: TanWcs): Double =
        maxOutlineStep(view, wcs)
            ?: (Math.toRadians(maxOf(wcs.width, wcs.height) * wcs.scaleArcsecPerPx / 3600.0) * view.focalPx)

    /** Per-step chord cap: a sag under half a pixel is imperceptible, so the mesh stops subdividing there. */
    private const val ERROR_LIMIT_PX = 0.5

    /**
     * Coarsest power-of-two step count (1,2,4,8,16,32) whose worst midpoint sag is at most [ERROR_LIMIT_PX],
     * else 64; also 64 when the grid cannot be projected.
     */
    fun sampleLevel(view: SkyView, wcs: TanWcs): Int {
        var samples = 1
        while (samples < 64) {
            // A grid that cannot be projected gets the finest mesh rather than a guess.
            val error = gridError(view, wcs, samples) ?: return 64
            if (error <= ERROR_LIMIT_PX) return samples
            samples *= 2
        }
        // This is reached only when 1 through 32 all exceed the limit; samples has doubled to 64
        // by then.
        return samples
    }

    /**
     * Worst on-screen midpoint error (screen px) of a face mesh with [samples] steps per edge: every
     * horizontal, vertical and anti-diagonal coarse edge is compared with the projected point at its
     * midpoint. Null when a grid point cannot be projected.
     */
    private fun gridError(view: SkyView, wcs: TanWcs, samples: Int): Double? {
        // Doubling puts a finest-grid point at the midpoint of every coarse edge. For example,
        // samples = 4 gives a 9 × 9 grid, which means 81 projections.
        val n = samples * 2                      // finest grid: every other column/row is the coarse mesh
        val w = wcs.width.toDouble()
        val h = wcs.height.toDouble()
        val xs = DoubleArray((n + 1) * (n + 1))
        val ys = DoubleArray((n + 1) * (n + 1))
        for (j in 0..n) for (i in 0..n) {
            // A single unprojectable point makes the whole error unknown.
            val sky = wcs.pixelToSky(0.5 + w * i / n, 0.5 + h * j / n) ?: return null
            val screen = view.project(sky.raDeg, sky.decDeg) ?: return null
            xs[j * (n + 1) + i] = screen.x
            ys[j * (n + 1) + i] = screen.y
        }
        fun midError(center: Int, a: Int, b: Int): Double {
            val mx = (xs[a] + xs[b]) / 2.0 - xs[center]
            val my = (ys[a] + ys[b]) / 2.0 - ys[center]
            return hypot(mx, my)
        }
        var worst = 0.0
        fun idx(i: Int, j: Int) = j * (n + 1) + i
        // Even columns on even rows: the exact coarse vertices.  Their midpoints are the odd columns/rows.
        for (j in 0..n step 2) for (i in 1..n - 1 step 2) worst = maxOf(worst, midError(idx(i, j), idx(i - 1, j), idx(i + 1, j)))
        for (j in 1..n - 1 step 2) for (i in 0..n step 2) worst = maxOf(worst, midError(idx(i, j), idx(i, j - 1), idx(i, j + 1)))
        // Cell centres against the anti-diagonal of each coarse cell.
        for (j in 1..n - 1 step 2) for (i in 1..n - 1 step 2) {
            // This compares the diagonal from top-right (i+1, j-1) to bottom-left (i-1, j+1).
            worst = maxOf(worst, midError(idx(i, j), idx(i + 1, j - 1), idx(i - 1, j + 1)))
        }
        return worst
    }

    /** Unit direction vector per mesh vertex, flattened x,y,z per vertex. A vertex without a sky position stays (0,0,0). */
    fun unitVectors(wcs: TanWcs, samples: Int): DoubleArray {
        val mesh = MeshCache.grid(samples)
        val out = DoubleArray(mesh.vertexCount * 3)
        val w = wcs.width.toDouble()
        val h = wcs.height.toDouble()
        for (m in 0 until mesh.vertexCount) {
            // Mesh coordinates are scaled by width and height as fractions, then shifted onto the
            // 0.5 pixel-edge convention.
            val sky = wcs.pixelToSky(0.5 + mesh.uCoords[m] * w, 0.5 + mesh.vCoords[m] * h) ?: continue
            val ra = Math.toRadians(sky.raDeg)
            val dec = Math.toRadians(sky.decDeg)
            out[3 * m] = cos(dec) * cos(ra)
            out[3 * m + 1] = cos(dec) * sin(ra)
            out[3 * m + 2] = sin(dec)
        }
        return out
    }

    /** Corner coordinates of a face as floats, from [FaceCorners]. */
    fun floatCorners(width: Int, height: Int, maxWidth: Int): FloatArray =
        minOf(width, maxWidth).let { w -> TileLayout.toFloatCorners(1, w, height * w / width) }

    // ── Tiled near-zoom ────────────────────────────────────────────────────────────────────────

    class TileSelection(private val level: Int, val tiles: List<TileId>)

    /**
     * Pyramid tiles to draw for [wcs] in the current view, or null when there is no pyramid, the outline
     * or the pyramid level cannot be found, or no screen sample lands on the frame. The level follows the
     * on-screen size of a frame pixel; the tiles are those overlapping the view's footprint in frame
     * pixels plus one tile of margin, nearest the footprint's centre first, at most 96.
     */
    fun tileSelection(
        view: SkyView,
        wcs: TanWcs,
        pyramid: PyramidGeometry,
    ): TileSelection? {
        if (!pyramid.hasLevels()) return null
        val maxStepPx = maxOutlineStep(view, wcs) ?: return null
        // For example, a longest side of 1200 screen px on a 6000 px original gives 0.2.
        val screenPxPerFramePixel = maxStepPx / maxOf(pyramid.originalWidth, pyramid.originalHeight)

        val level = pyramid.levelForScale(screenPxPerFramePixel) ?: return null
        // Tile coordinates are in full-resolution pixels, so the frame's WCS is rescaled to the
        // original size first.
        val fullWcs = wcs.rescaled(pyramid.originalWidth, pyramid.originalHeight)
        // The view is sampled on a grid of this many steps per edge.
        val subdivisions = 8
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        // This produces 9 × 9 = 81 screen samples. Off-sky or off-frame samples are skipped, and
        // only the samples that land contribute to the box.
        for (row in 0..subdivisions) for (column in 0..subdivisions) {
            val sky = view.unproject(view.widthPx * column / subdivisions, view.heightPx * row / subdivisions) ?: continue
            val pixel = fullWcs.skyToPixel(sky.ra, sky.dec) ?: continue
            // Subtracting 0.5 puts the frame edge at 0, so the box lines up with tile origins at
            // column * scale.
            minX = minOf(minX, pixel.first - 0.5)
            minY = minOf(minY, pixel.second - 0.5)
            maxX = maxOf(maxX, pixel.first - 0.5)
            maxY = maxOf(maxY, pixel.second - 0.5)
        }
        if (!minX.isFinite()) return null

        // The margin is tileSizePx full-resolution pixels on each side.
        val margin = pyramid.tileSizePx.toDouble()
        val tiles = pyramid.tilesCovering(
            level,
            minX - margin,
            minY - margin,
            maxX + margin,
            maxY + margin,
        )
        // A found level with no covering tiles gives an empty selection, not null.
        if (tiles.isEmpty()) return TileSelection(level, emptyList())
        val centerPx = (minX + maxX) / 2.0
        val centerPy = (minY + maxY) / 2.0
        // A tile at this level spans tileSizePx << level full-resolution pixels. For example, 256
        // at level 3 gives 2048. Long keeps the shift from overflowing Int.
        val scale = (pyramid.tileSizePx.toLong() shl level).toDouble()
        fun centreDistance(t: TileId): Double {
            val cx = (t.column + 0.5) * scale
            val cy = (t.row + 0.5) * scale
            return hypot(cx - centerPx, cy - centerPy)
        }
        // Sorting nearest-first means the 96-tile cap drops the tiles farthest from the
        // footprint's centre.
        val ordered = tiles.sortedBy(::centreDistance)
        return TileSelection(level, ordered.take(96))
    }
}
