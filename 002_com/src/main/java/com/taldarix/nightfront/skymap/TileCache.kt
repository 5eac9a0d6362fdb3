package com.taldarix.nightfront.skymap

/**
 * LRU cache of tile sample directions, keyed by (frame, order, ipix, mesh size).
 * Capacity is measured in doubles (default 8M doubles, 64 MiB).
 * Thread-safe: all map access is synchronized on the map.
 */
internal class TileCache(private val capacityDoubles: Long = 8L * 1_048_576L) {
    private data class Key(val galactic: Boolean, val order: Int, val ipix: Long, val n: Int)

    /**
     * With access order, reads move an entry to the tail, so iteration starts at the least
     * recently used.
     */
    private val cache = LinkedHashMap<Key, DoubleArray>(64, 0.75f, true)
    private var usedDoubles = 0L

    /** Cached sample directions, recomputing on miss (LRU eviction beyond [capacityDoubles]). */
    fun directionsFor(order: Int, ipix: Long, mesh: MeshData, galactic: Boolean): DoubleArray {
        val key = Key(galactic, order, ipix, mesh.vertexCount)
        // Computing happens outside the lock, so two threads may build the same key. The later put
        // replaces the earlier, and subtracting the replaced size keeps usedDoubles exact.
        synchronized(cache) { cache[key]?.let { return it } }
        val directions = computeDirections(order, ipix, mesh, galactic)
        synchronized(cache) {
            cache.put(key, directions)?.let { usedDoubles -= it.size }
            usedDoubles += directions.size
            val it = cache.entries.iterator()
            while (usedDoubles > capacityDoubles && it.hasNext()) {
                val e = it.next()
                // The new entry is never evicted, so one entry larger than the capacity stays and
                // the total may exceed the limit.
                if (e.key != key) {
                    usedDoubles -= e.value.size
                    it.remove()
                }
            }
        }
        return directions
    }

    companion object {
        fun computeDirections(order: Int, ipix: Long, mesh: MeshData, galactic: Boolean): DoubleArray {
            // Three doubles, x, y and z, per mesh sample.
            val directions = DoubleArray(mesh.vertexCount * 3)
            val cell = HealpixGrid.toPixelCoords(order, ipix)
            val divisor = (1 shl order).toDouble()
            for (i in 0 until mesh.vertexCount) {
                val v = HealpixGrid.faceToVector((cell.ix + mesh.uCoords[i]) / divisor, (cell.iy + mesh.vCoords[i]) / divisor, cell.face)
                if (galactic) Rotation.rotateInto(v[0], v[1], v[2], directions, 3 * i)
                else {
                    directions[3 * i] = v[0]; directions[3 * i + 1] = v[1]; directions[3 * i + 2] = v[2]
                }
            }
            return directions
        }
    }
}
