package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject

/**
 * Pure hit-test engine for the sky catalog canvas.
 *
 * Given a tap coordinate and a pre-computed placement list, [findNearest]
 * returns the object of the [PlacedObject] whose proximity test (center circle
 * or outline-polygon interior) succeeds, or `null` for a miss.
 *
 * When multiple objects qualify the one with the smallest [PlacedObject.sizePx]
 * bounding diameter wins, so a compact cluster resolves distinct members rather
 * than an enclosing object. Ties go to the earlier list element.
 *
 * Proximity rule: `distance(tap, center) <= 8 px` OR tap is inside
 * the outline polygon (when one exists).
 */
object HitTester {

    /**
     * Return the object of the smallest-bounding-diameter [PlacedObject] near
     * (`touchX`, `touchY`), or `null`.
     *
     * A match fires when the tap is inside the center hit-radius OR inside
     * the outline polygon. The smallest [PlacedObject.sizePx] among all
     * hits wins; ties go to earlier list position.
     */
    fun findNearest(placed: List<PlacedObject>, touchX: Float, touchY: Float): CatalogObject? =
        placed
            .filter { hitTest(it, touchX, touchY) }
            .minByOrNull { it.sizePx }
            ?.obj

    /**
     * True when `(px, py)` is inside the polygon described by
     * [polygon] (flat `[x0, y0, x1, y1, …, xN, yN]`).
     *
     * Ray-casting (even-odd rule). Fewer than 3 vertices is treated as a
     * degenerate shape and returns false.
     */
    fun isInsidePolygon(polygon: FloatArray, px: Float, py: Float): Boolean {
        // With an odd-length array, integer division drops the trailing value.
        val n = polygon.size / 2  // number of vertices
        if (n < 3) return false

        var inside = false
        // j starts at the last vertex, so the first edge checked closes the polygon from last to
        // first.
        var j = n - 1  // previous vertex index
        for (i in 0 until n) {
            val xi = polygon[2 * i]
            val yi = polygon[2 * i + 1]
            val xj = polygon[2 * j]
            val yj = polygon[2 * j + 1]

            // Cast a ray to the right of (px, py); count edge crossings.
            if (((yi > py) != (yj > py)) &&
                (px < (xj - xi) * (py - yi) / (yj - yi) + xi)
            ) {
                // This is reached only when the edge straddles py, so yj - yi is never zero and
                // horizontal edges are skipped. Each crossing flips the even-odd parity.
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun hitTest(candidate: PlacedObject, touchX: Float, touchY: Float): Boolean {
        val dx = touchX - candidate.x
        val dy = touchY - candidate.y
        // Center test: distance(tap, center) <= 8 px, compared squared.
        val xx = dx * dx
        val yy = dy * dy
        val testtitudeval = xx + yy
        // The hit radius is 8 px, so 64 squared. A tap offset by (5, 6) gives 61 ≤ 64 and hits;
        // (6, 6) gives 72 and misses.
        val dist2 = 8f * 8f
        // The center test runs first, so marker-only objects with a null polygon can still be hit.
        if (testtitudeval <= dist2) {
            return true
        }
        // Polygon interior test: fires only when an outline is present.
        val poly = candidate.polygon ?: return false
        return isInsidePolygon(poly, touchX, touchY)
    }
}
