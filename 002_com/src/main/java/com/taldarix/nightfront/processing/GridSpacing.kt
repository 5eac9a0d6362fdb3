package com.taldarix.nightfront.processing

/** Grid spacing helpers. Pure: no state. */
object GridSpacing {

    /**
     * [anchor] divided by [fovDeg] (1.0 when [fovDeg] is not finite and positive),
     * truncated and clamped to 1..[cap].
     */
    fun computeSpacing(fovDeg: Double, anchor: Double = 8.0, cap: Int = 12): Int =
        (anchor / (if (fovDeg.isFinite() && fovDeg > 0.0) fovDeg else 1.0)).toInt().coerceIn(1, cap)

    /**
     * Indices added when [spacing] steps out from [center] in a [cellCount]-long row:
     * both sides at each step (the center never re-added), in-bounds only, in the order
     * (1,-1,2,-2). Empty when [cellCount] or [spacing] is not positive.
     */
    fun neighborIndices(center: Int, cellCount: Int, spacing: Int): List<Int> =
        if (cellCount <= 0 || spacing <= 0) emptyList()
        else buildList {
            // Out-of-bounds steps are skipped, not clamped, so the list can be shorter than 2 ×
            // spacing. For example, center 1, cellCount 3, spacing 2 gives [2, 0].
            for (step in 1..spacing) {
                if (center + step < cellCount) add(center + step)
                if (center - step >= 0) add(center - step)
            }
        }
}
