/*
 * Builds tile UV meshes and shares one instance per grid size and shape, each built under a lock
 * on the map. The plain grid has gridSize x gridSize cells; the hemisphere grid has 2*gridSize+1
 * vertex rows running along the diagonals, whose first and last rows collapse onto one corner
 * each. forCell chooses between them from HealpixGrid.poleCorner.
 */
package com.taldarix.nightfront.skymap

/**
 * Builds tile meshes and caches them by grid size and kind; each mesh is built the first time it
 * is asked for.
 */
object MeshCache {
    /**
     * The key's second value is 0 for plain, 1 for northern, 2 for southern.
     */
    private val cache = HashMap<Pair<Int, Int>, MeshData>()

    fun forCell(order: Int, pixel: Long, gridSize: Int): MeshData {
        // Null means the plain grid; a first coordinate of 0.0 picks the northern layout.
        val corner = HealpixGrid.poleCorner(order, pixel) ?: return grid(gridSize)
        return hemisphereGrid(gridSize, corner.first == 0.0)
    }

    fun grid(gridSize: Int): MeshData = synchronized(cache) {
        cache.getOrPut(gridSize to 0) {
            val vertices = (gridSize + 1) * (gridSize + 1)
            val u = DoubleArray(vertices) { (it % (gridSize + 1)).toDouble() / gridSize }
            val v = DoubleArray(vertices) { (it / (gridSize + 1)).toDouble() / gridSize }
            val indices = ShortArray(gridSize * gridSize * 6)
            var k = 0
            for (y in 0 until gridSize) for (x in 0 until gridSize) {
                val a = y * (gridSize + 1) + x
                // Two triangles per cell; Short indices hold only while the vertex count stays at
                // or below 32767, so gridSize up to 180.
                for (i in intArrayOf(a, a + 1, a + gridSize + 1, a + 1, a + gridSize + 2, a + gridSize + 1)) {
                    indices[k++] = i.toShort()
                }
            }
            MeshData(gridSize, null, u, v, indices)
        }
    }

    fun hemisphereGrid(gridSize: Int, northern: Boolean): MeshData = synchronized(cache) {
        cache.getOrPut(gridSize to if (northern) 1 else 2) {
            val vertices = (2 * gridSize + 1) * (gridSize + 1)
            val u = DoubleArray(vertices)
            val v = DoubleArray(vertices)
            var k = 0
            for (j in 0..2 * gridSize) {
                val sum = j.toDouble() / gridSize
                // Row j lies on u + v = sum, and excess keeps it inside the unit square: with
                // gridSize 2, row 1 runs from (0, 0.5) to (0.5, 0).
                val excess = minOf(sum, 2.0 - sum)
                for (i in 0..gridSize) {
                    val diff = -excess + 2.0 * excess * i / gridSize
                    val (su, sv) = (sum + diff) / 2.0 to (sum - diff) / 2.0
                    u[k] = if (northern) su else 1.0 - su
                    v[k] = if (northern) sv else 1.0 - sv
                    k++
                }
            }
            // The same Short index limit applies here, so gridSize may be at most 127.
            val indices = ShortArray(2 * gridSize * gridSize * 6)
            k = 0
            for (y in 0 until 2 * gridSize) for (x in 0 until gridSize) {
                val a = y * (gridSize + 1) + x
                for (i in intArrayOf(a, a + 1, a + gridSize + 1, a + 1, a + gridSize + 2, a + gridSize + 1)) {
                    indices[k++] = i.toShort()
                }
            }
            MeshData(gridSize, if (northern) 0.0 to 0.0 else 1.0 to 1.0, u, v, indices)
        }
    }
}
