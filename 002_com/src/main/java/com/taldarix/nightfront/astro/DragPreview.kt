package com.taldarix.nightfront.astro

/**
 * A regular mosaic grid recovered from panel centres: its reference point ([raDeg], [decDeg]) and
 * [latticeAngleDeg], [columns] by [rows] cells at pitches [stepXDeg] and [stepYDeg] (null on an axis
 * with a single line), the cells rendered under [projection] in row-major order ([panels]), the 0-based
 * row-major cell of every measured panel ([ninaIdOfPanel]) and each panel's separation from its cell in arcsec
 * ([residualsByPanel]).
 */
data class DragPreview(
    val raDeg: Double,
    val decDeg: Double,
    val latticeAngleDeg: Double,
    val columns: Int,
    val rows: Int,
    val stepXDeg: Double?,
    val stepYDeg: Double?,
    val projection: Projection,
    val panels: List<MosaicPanel>,
    val ninaIdOfPanel: List<Int>,
    val residualsByPanel: List<Double>,
) {
    /** The number of cells, [columns] by [rows]. */
    val binCount: Int get() = columns * rows
}
