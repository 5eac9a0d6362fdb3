package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.ScreenPoint as GridPoint
import com.taldarix.nightfront.model.SkyPosition as SkyPoint
import com.taldarix.nightfront.astro.SkyView as SkyProjection
import com.taldarix.nightfront.skymap.FrameGeometry
import com.taldarix.nightfront.ui.BookingForm as TargetEditorState
import kotlin.math.hypot

/**
 * Finds the field outline of each booking of a [Comparison], projected into the current view.
 *
 * Only the nearest up-to-250 outlines (by distance from the view centre) are returned; the rest are
 * counted as hidden, so big layouts can't slow the render to a crawl.
 */
internal object CatalogSelector {

    /**
     * Caps the outlines per call; targets past the cap are only counted, not projected into
     * bundles.
     */
    private const val MaxOutlines = 250

    // --- Field quad around a booking's anchor, turned by its rotation ---------------------------

    fun buildQuads(area: Comparison, entry: TargetEditorState, ra: Double, dec: Double): List<SkyPoint> =
        area.anchorFor(entry).let { CatalogEntry.FieldFrame.create(it.ra, it.dec, entry.rate, 1, 1, ra, dec).matches[0].corners }

    /**
     * A target's outline is kept when all four corners project to finite points and the quad does
     * not lie wholly past any one edge of the view. The up-to-[limit] outlines nearest the view
     * centre are returned; the rest are counted as hidden. Empty for an area without a finite,
     * positive size.
     */
    fun layout(projection: SkyProjection, area: Comparison, limit: Int = MaxOutlines): PlacementResult {
        // NaN or infinite sizes fail isFinite, and zero or negative sizes are rejected too, so no
        // target is scored.
        if (!area.originX.isFinite() || !area.originY.isFinite() || area.originX <= 0 || area.originY <= 0) {
            return PlacementResult(emptyList(), 0)
        }

        val scored = mutableListOf<Pair<Double, NinaPlan>>()
        val cx = projection.widthPx / 2.0
        val cy = projection.heightPx / 2.0

        for (entry in area.items) {
            val entryRa = area.offsetFor(entry).ra
            val entryDec = area.offsetFor(entry).dec
            val weight = entry.rate
            // A target with non-finite coordinates or weight is dropped silently and is not
            // counted as hidden.
            if (!entryRa.isFinite() || !entryDec.isFinite() || !weight.isFinite()) continue

            // Project the corners, stopping at the first one that has no finite screen position.
            val projected = mutableListOf<GridPoint>()
            for (corner in buildQuads(area, entry, area.originX, area.originY)) {
                val v = projection.project(corner.raDeg, corner.decDeg)
                // Breaking early leaves fewer than four corners, so the size check below skips the
                // target.
                if (v == null || !v.x.isFinite() || !v.y.isFinite()) break
                projected.add(v)
            }
            // Only a full quad of projected corners is outlined.
            if (projected.size != 4) continue

            // Skip a quad that lies wholly past one edge of the view.
            if (projected.all { it.x < 0 } || projected.all { it.y < 0 } ||
                projected.all { it.x > projection.widthPx } || projected.all { it.y > projection.heightPx }
            ) continue

            // Kept only for click-to-select; a null centre still lets the outline be drawn.
            val center = projection.project(entryRa, entryDec)  // may be null
            val items = projected
            // Centroid of the four corners, e.g. (0,0),(10,0),(10,10),(0,10) gives (5,5).
            val centerX = items.sumOf { it.x } / 4
            val centerY = items.sumOf { it.y } / 4
            // Screen distance from the view centre, e.g. (5,5) in an 800x600 view is about 500
            // from (400,300).
            val gap = hypot(centerX - cx, centerY - cy)
            // Outside its date window and an unsure position come from the scheduled placement.
            val style = area.styleFor(entry)
            scored.add(gap to NinaPlan(entry, items, center, style?.outside == true, style?.known == false))
        }

        // Keep the up-to-limit outlines nearest the view centre; the rest are reported as hidden.
        scored.sortBy { it.first }
        // Sorting is stable, so equal distances keep target order; take throws on a negative
        // limit.
        val kept = scored.take(limit)
        // Hidden is whatever passed the filters beyond the cap, e.g. 300 scored with limit 250
        // gives 50.
        return PlacementResult(kept.map { it.second }, maxOf(0, scored.size - limit))
    }

    /**
     * The target under a click, for click-to-select. If any layer of [frame] contains the click
     * point, returns null (the layer, not a target, is what's selected). Otherwise searches the
     * outlines as found for drawing for one that contains the click point; with several
     * overlapping under the cursor, the one whose centre is nearest the click wins.
     */
    fun findNearestTarget(
        projection: SkyProjection,
        area: Comparison,
        frame: Frame?,
        ra: Double, dec: Double,
        limit: Int = MaxOutlines,
    ): TargetEditorState? {
        val layers = frame?.anchor?.matches
        if (layers != null) {
            val topmostHit = layers.any { layer ->
                FrameGeometry.projectCorners(projection, layer)?.let { FrameGeometry.containsPoint(it, ra, dec) } == true
            }
            // A hit on any layer, not just the topmost, suppresses target selection.
            if (topmostHit) return null
        }

        var bestBundle: NinaPlan? = null
        var bestGap = Double.POSITIVE_INFINITY
        // Uses the same capped outline set as drawing, so a target past the cap cannot be clicked.
        for (bundle in layout(projection, area, limit).placed) {
            if (!FrameGeometry.containsPoint(bundle.targets, ra, dec)) continue
            val center = bundle.primary
            val gap = if (center != null) hypot(center.x - ra, center.y - dec) else Double.POSITIVE_INFINITY
            // Strict less-than keeps the earlier bundle on ties, and a contained bundle with no
            // centre still wins when it is the only match.
            if (bestBundle == null || gap < bestGap) { bestBundle = bundle; bestGap = gap }
        }
        return bestBundle?.settings
    }

    /**
     * The name labels of the [placed] outlines, each at its outline's top-left in [view], only while
     * [expanded] (the map's labels are on); moving targets carry their own dated label.
     */
    fun labelsFor(placed: List<NinaPlan>, view: SkyProjection, color: Color, expanded: Boolean): List<TextLabel> =
        if (!expanded) emptyList()
        else placed.filter { it.settings.motion == null }.map { plan ->
            TextLabel(plan.settings.name, plan.targets.minOf { it.x }.coerceIn(0.0, view.widthPx).toFloat(), plan.targets.minOf { it.y }.coerceIn(0.0, view.heightPx).toFloat(), color)
        }
}
