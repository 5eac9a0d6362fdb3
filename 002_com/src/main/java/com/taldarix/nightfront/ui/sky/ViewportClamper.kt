package com.taldarix.nightfront.ui.sky

/** Keeps a window's span on one axis inside the viewport. */
object ViewportClamper {
    /**
     * Clamps one axis of a floating window. [limit] is the viewport extent on
     * this axis.
     *
     * Returns origin and size unchanged when the window fits; otherwise the
     * origin moves toward the edge, never past [start], and the size is cut to
     * what remains.
     */
    fun clampWindow(
        limit: Int,
        start: Int,
        length: Int,
        preferred: Int,
    ): Pair<Int, Int> {
        // A negative limit is treated as an empty viewport.
        val viewport = limit.coerceAtLeast(0)
        if (start + length <= viewport) return start to length
        val origin =
            minOf(start, minOf(maxOf(viewport - length, minOf(start, preferred)), viewport))
        return origin to minOf(length, viewport - origin)
    }
}
