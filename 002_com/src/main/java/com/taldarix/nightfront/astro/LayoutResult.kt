package com.taldarix.nightfront.astro

/** Why a cluster could not be mapped onto a regular grid. */
sealed interface LayoutResult {

    /** A panel lies off the inferred grid. */
    data class OffGrid(
        /** The inferred grid that was tested and rejected. */
        val grid: DragPreview,
        /** Index of the panel that lies furthest off the grid. */
        val worstPanel: Int,
    ) : LayoutResult

    /** The inferred grid has unoccupied nodes. */
    data class SparseGrid(
        /** Grid width in tiles. */
        val columns: Int,
        /** Grid height in tiles. */
        val rows: Int,
        /** Number of empty grid nodes. */
        val emptyNodes: Int,
    ) : LayoutResult

    /** Two panels fall on the same grid node. */
    data class SharedPosition(val firstPanel: Int, val secondPanel: Int) : LayoutResult

    /**
     * Carries no fields, unlike the other cases, so it is one shared instance and says nothing
     * about which panels were involved.
     */
    data object NotOneField : LayoutResult

    /** No single spacing could be inferred along [axis]. */
    data class IrregularSpacing(
        /** Which grid axis failed inference. */
        val axis: Dimension2,
        /** Observed spacings, in degrees. */
        val spacingsDeg: List<Double>,
    ) : LayoutResult
}
