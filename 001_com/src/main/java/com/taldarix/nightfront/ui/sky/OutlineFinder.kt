package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.GridCells
import com.taldarix.nightfront.astro.GridPoint
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.SkyProjection
import com.taldarix.nightfront.skymap.SkyChecks
import com.taldarix.nightfront.mosaic.TargetEditorState
import kotlin.math.hypot

/**
 * Finds the grid outline of each target in a search area, projected into the current view.
 *
 * Only the nearest up-to-250 outlines (by distance from the view centre) are returned; the rest are
 * counted as hidden, so big layouts can't slow the render to a crawl.
 */
object OutlineFinder {

    /**
     * Caps the outlines per call; targets past the cap are only counted, not projected into
     * bundles.
     */
    private const val MaxOutlines = 250

    // --- Target-aligned grid quad around a target's centre ------------------------------------

    fun buildQuads(entry: TargetEditorState, ra: Double, dec: Double): List<SkyPoint> =
        GridCells.quadsAround(entry.entry.ra, entry.entry.dec, entry.weight, ra, dec)

    /**
     * A target's outline is kept when all four corners project to finite points and the quad does
     * not lie wholly past any one edge of the view. The up-to-[limit] outlines nearest the view
     * centre are returned; the rest are counted as hidden. Empty for an area without a finite,
     * positive size.
     */
    fun findOutlines(projection: SkyProjection, area: SearchArea, limit: Int = MaxOutlines): OutlineResult {
        // NaN or infinite sizes fail isFinite, and zero or negative sizes are rejected too, so no
        // target is scored.
        if (!area.width.isFinite() || !area.height.isFinite() || area.width <= 0 || area.height <= 0) {
            return OutlineResult(emptyList(), 0)
        }

        val scored = mutableListOf<Pair<Double, ImageBundle>>()
        val cx = projection.width / 2.0
        val cy = projection.height / 2.0

        for (entry in area.targets) {
            if (area.isExcluded(entry)) continue
            val entryRa = entry.entry.ra
            val entryDec = entry.entry.dec
            val weight = entry.weight
            // A target with non-finite coordinates or weight is dropped silently and is not
            // counted as hidden.
            if (!entryRa.isFinite() || !entryDec.isFinite() || !weight.isFinite()) continue

            // Project the corners, stopping at the first one that has no finite screen position.
            val projected = mutableListOf<GridPoint>()
            for (corner in buildQuads(entry, area.width, area.height)) {
                val v = projection.gridPoint(corner.x, corner.y)
                // Breaking early leaves fewer than four corners, so the size check below skips the
                // target.
                if (v == null || !v.x.isFinite() || !v.y.isFinite()) break
                projected.add(v)
            }
            // Only a full quad of projected corners is outlined.
            if (projected.size != 4) continue

            // Skip a quad that lies wholly past one edge of the view.
            if (projected.all { it.x < 0 } || projected.all { it.y < 0 } ||
                projected.all { it.x > projection.width } || projected.all { it.y > projection.height }
            ) continue

            // Kept only for click-to-select; a null centre still lets the outline be drawn.
            val center = projection.gridPoint(entryRa, entryDec)  // may be null
            val items = projected
            // Centroid of the four corners, e.g. (0,0),(10,0),(10,10),(0,10) gives (5,5).
            val centerX = items.sumOf { it.x } / 4
            val centerY = items.sumOf { it.y } / 4
            // Screen distance from the view centre, e.g. (5,5) in an 800x600 view is about 500
            // from (400,300).
            val gap = hypot(centerX - cx, centerY - cy)
            scored.add(gap to ImageBundle(entry, items, center))
        }

        // Keep the up-to-limit outlines nearest the view centre; the rest are reported as hidden.
        scored.sortBy { it.first }
        // Sorting is stable, so equal distances keep target order; take throws on a negative
        // limit.
        val kept = scored.take(limit)
        // Hidden is whatever passed the filters beyond the cap, e.g. 300 scored with limit 250
        // gives 50.
        return OutlineResult(kept.map { it.second }, maxOf(0, scored.size - limit))
    }

    /**
     * The target under a click, for click-to-select. If any layer of [frame] contains the click
     * point, returns null (the layer, not a target, is what's selected). Otherwise searches the
     * outlines as found for drawing for one that contains the click point; with several
     * overlapping under the cursor, the one whose centre is nearest the click wins.
     */
    fun findNearestTarget(
        projection: SkyProjection,
        area: SearchArea,
        frame: FramePaneState?,
        ra: Double, dec: Double,
        limit: Int = MaxOutlines,
    ): TargetEditorState? {
        val layers = frame?.overlays()?.entries()
        if (layers != null) {
            val topmostHit = layers.any { layer ->
                SkyChecks.layerPoints(projection, layer)?.let { SkyChecks.polygonContains(it, ra, dec) } == true
            }
            // A hit on any layer, not just the topmost, suppresses target selection.
            if (topmostHit) return null
        }

        var bestBundle: ImageBundle? = null
        var bestGap = Double.POSITIVE_INFINITY
        // Uses the same capped outline set as drawing, so a target past the cap cannot be clicked.
        for (bundle in findOutlines(projection, area, limit).outlines) {
            if (!SkyChecks.polygonContains(bundle.items, ra, dec)) continue
            val center = bundle.center
            val gap = if (center != null) hypot(center.x - ra, center.y - dec) else Double.POSITIVE_INFINITY
            // Strict less-than keeps the earlier bundle on ties, and a contained bundle with no
            // centre still wins when it is the only match.
            if (bestBundle == null || gap < bestGap) { bestBundle = bundle; bestGap = gap }
        }
        return bestBundle?.source
    }
}
