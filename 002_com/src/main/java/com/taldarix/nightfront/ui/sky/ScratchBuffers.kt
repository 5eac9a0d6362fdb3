package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView

// Per-frame scratch arrays, reused across frames and only reallocated when too small.
internal class ScratchBuffers {
    /**
     * Reused between calls; only replaced when a larger size is requested.
     */
    private var scratchFloats = FloatArray(0)

    private var scratchFlags = BooleanArray(0)

    // Projected screen coordinates, appended as (x, y) pairs.
    val points = PointList()

    // Ensures `scratchFloats` holds two floats (x, y) for each of [pointCount] points;
    // returns the (possibly new) array.
    fun ensureFloatCapacity(pointCount: Int): FloatArray {
        if (scratchFloats.size < pointCount * 2) {
            scratchFloats = FloatArray(pointCount * 2)
        }
        return scratchFloats
    }

    /**
     * Grows to at least [flagCount] but never shrinks. A reused array keeps earlier values and may
     * be longer than asked, so callers must overwrite what they read.
     */
    fun ensureFlagCapacity(flagCount: Int): BooleanArray {
        if (scratchFlags.size < flagCount) {
            scratchFlags = BooleanArray(flagCount)
        }
        return scratchFlags
    }

    // Append-only (x, y) FloatArray that doubles its storage when full.
    internal class PointList {
        private var coords = FloatArray(DEFAULT_CAPACITY * 2)
        /**
         * Counts floats, not points: each addPoint adds two.
         */
        var size: Int = 0
            private set

        fun clear() {
            size = 0
        }

        fun addPoint(x: Float, y: Float) {
            // Starts at 1024 floats (512 points) and doubles when full, e.g. 1024 -> 2048.
            if (size + 2 > coords.size) {
                coords = coords.copyOf(coords.size * 2)
            }
            coords[size++] = x
            coords[size++] = y
        }

        // Skips segments lying wholly beyond one edge of the view.
        fun addSegment(x1: Double, y1: Double, x2: Double, y2: Double, view: SkyView) {
            val w = view.widthPx
            val h = view.heightPx
            // Only segments with both ends past the same edge are dropped. One that crosses the
            // view with its ends off opposite sides is kept.
            if ((x1 < 0 && x2 < 0) || (y1 < 0 && y2 < 0) ||
                (x1 > w && x2 > w) || (y1 > h && y2 > h)
            ) {
                return
            }
            addPoint(x1.toFloat(), y1.toFloat())
            addPoint(x2.toFloat(), y2.toFloat())
        }

        /**
         * Trimmed copy, so a later clear or addPoint leaves the returned array unchanged.
         */
        fun toArray(): FloatArray = coords.copyOf(size)

        companion object {
            private const val DEFAULT_CAPACITY = 512
        }
    }
}
