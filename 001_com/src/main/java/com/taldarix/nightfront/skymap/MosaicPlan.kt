package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.AngleUnits.Overlap

/**
 * A mosaic layout: a grid of [columns] by [rows].
 */
sealed interface MosaicPlan {
    val columns: Int
    val rows: Int

    /** A grid of camera frames spaced by an [overlap]. */
    data class Camera(
        override val columns: Int,
        override val rows: Int,
        val overlap: Overlap,
    ) : MosaicPlan

    /** A grid with an optional step in degrees per axis. */
    data class Steps(
        override val columns: Int,
        override val rows: Int,
        val stepXDeg: Double?,
        val stepYDeg: Double?,
    ) : MosaicPlan

    /** Defaults for a new plan. */
    companion object {
        /**
         * The 20% overlap between neighbouring frames is also used by defaultCamera.
         */
        val defaultOverlap: Overlap = Overlap.Fraction(0.20)
        /**
         * A new plan starts as a single 1 × 1 camera frame.
         */
        val defaultCamera: MosaicPlan = Camera(
            columns = 1,
            rows = 1,
            overlap = defaultOverlap,
        )
    }
}
