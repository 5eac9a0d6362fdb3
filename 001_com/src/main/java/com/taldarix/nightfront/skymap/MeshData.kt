package com.taldarix.nightfront.skymap

/**
 * A tile mesh: per-vertex UV coordinates and triangle indices for a grid of [gridSize] cells.
 */
class MeshData(
    val gridSize: Int,
    /** null for the plain grid; the pole's UV corner for hemisphere grids. */
    private val poleCorner: Pair<Double, Double>?,
    val uCoords: DoubleArray,
    val vCoords: DoubleArray,
    val indices: ShortArray,
) {
    /**
     * Taken from uCoords; every mesh built here has a vCoords of the same length.
     */
    val vertexCount: Int get() = uCoords.size
}
