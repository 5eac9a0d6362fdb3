package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry.Offset

/**
 * A mosaic's coverage: `columns × rows` panels.
 */
sealed interface GridLayout {
    /**
     * Counts are not checked here, so zero or negative values are accepted.
     */
    val columns: Int
    val rows: Int

    /**
     * A grid with a nominal [overlap] between neighbours.
     */
    data class Camera(
        override val columns: Int,
        override val rows: Int,
        val overlap: Offset,
    ) : GridLayout

    /**
     * A grid with optional explicit steps between neighbours, in degrees.
     */
    data class Steps(
        override val columns: Int,
        override val rows: Int,
        val stepXDeg: Double?,
        val stepYDeg: Double?,
    ) : GridLayout

    companion object {
        /** The default overlap between neighbours. */
        val defaultOverlap: Offset = Offset.Fixed(0.2)

        /** The default single-panel (1×1) grid. */
        val defaultGrid: GridLayout = Camera(1, 1, defaultOverlap)
    }
}
