package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogNameMatcher
import com.taldarix.nightfront.discovery.CatalogObject

/**
 * Label composition and collision culling for the sky catalog canvas.
 *
 * [selectNonOverlapping] is a collision-culling pass over screen-space
 * label boxes: callers pre-sort by priority, the pass keeps each box that does
 * not overlap any already-kept box and caps the kept count.
 */
object LabelLayout {

    /** Axis-aligned screen-space label bounding box (px). */
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        /**
         * The comparisons are strict, so boxes that only share an edge do not overlap. For
         * example, right = 10 against other.left = 10 is not an overlap.
         */
        fun overlaps(other: Box): Boolean =
            left < other.right && other.left < right && top < other.bottom && other.top < bottom
    }

    /**
     * Keep the first boxes (in caller order — pass them pre-sorted by priority)
     * that overlap no already-kept box, stopping at [maxLabels] (120 by default,
     * a readability cap). Returns the KEPT SOURCE INDICES (not the kept boxes) so
     * callers with richer per-box records can map them back.
     */
    fun selectNonOverlapping(
        boxes: List<Box>,
        maxLabels: Int = 120,
    ): List<Int> {
        val kept = ArrayList<Box>()
        val keptIndices = ArrayList<Int>()
        for ((index, box) in boxes.withIndex()) {
            // The cap is checked before each box, so maxLabels ≤ 0 keeps nothing.
            if (keptIndices.size >= maxLabels) break
            // Each box is checked against every kept box, so the cost is boxes × kept.
            if (kept.none { it.overlaps(box) }) {
                kept.add(box)
                keptIndices.add(index)
            }
        }
        return keptIndices
    }

    /**
     * The display name for a catalog object: its own name when it is a Messier
     * object, else the first alias that matches the Messier catalog (trimmed),
     * otherwise the primary name.
     */
    fun getDisplayName(obj: CatalogObject): String {
        // Only an exact "M" catalog value returns the name directly.
        if (obj.catalog == "M") {
            return obj.name
        }
        val m =
            obj.aliases.firstOrNull {
                CatalogNameMatcher.matchesName(
                    CatalogObject("", it, null, 0.0, 0.0, ""),
                    "M",
                )
            }
        // Only a matching alias is trimmed. The fallback name is returned as stored.
        return m?.trim() ?: obj.name
    }
}
