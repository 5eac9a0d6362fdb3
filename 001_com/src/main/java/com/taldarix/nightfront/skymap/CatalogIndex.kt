package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * View-cone queries over a list of catalog objects, backed by a static
 * coarse-grid spatial index built once from that list.
 *
 * Objects wider than 2° are never binned and are tested on every query;
 * all others are grouped by the 2° cell of their position.
 */
class CatalogIndex(objects: List<CatalogObject>) {

    /**
     * Position in this list is the index used by every column array and cell bucket below, and
     * matches return these same elements.
     */
    val objects: List<CatalogObject> = objects

    /**
     * View-cone query result: the qualifying objects plus the statistics of
     * the query that produced them.
     */
    class ConeResult(
        val objects: List<CatalogObject>,
        /** True if a scan stopped at an object below the size cut. */
        val isTruncated: Boolean,
        /** Objects examined. */
        private val examined: Int,
        /** Starts at one; incremented for every grid cell visited. */
        private val cellsRead: Int,
    )

    // Columnar copies of each object's direction and size, so the cone scan
    // is a flat array walk instead of calls through CatalogObject.
    private val dirX = DoubleArray(objects.size)
    private val dirY = DoubleArray(objects.size)
    private val dirZ = DoubleArray(objects.size)
    /**
     * Holds each object's full angular diameter in degrees, as returned by angularSizeDeg, not
     * half of it.
     */
    private val radiusDeg = DoubleArray(objects.size)

    // A 90×180 grid of 2° cells.
    private val decBins = 90
    /**
     * Rows of 2° span Dec −90..90 and columns span RA 0..360; a cell number is row × raBins +
     * column.
     */
    private val raBins = 180

    // Objects wider than 2°, sorted widest first so a scan can stop at the
    // first object below the size cut.
    private val largeIndices: IntArray

    // Objects of at most 2° in diameter grouped by the 2° cell of their
    // position, each bucket sorted widest-first.
    private val cellIndex: Array<IntArray>

    init {
        // Split by size: wide objects go on the per-query list, everything
        // else into the cell buckets.
        val pending = HashMap<Int, MutableList<Int>>()
        val wide = ArrayList<Int>()
        objects.forEachIndexed { i, o ->
            val ra = Math.toRadians(o.raDeg)
            val dec = Math.toRadians(o.decDeg)
            dirX[i] = cos(dec) * cos(ra)
            dirY[i] = cos(dec) * sin(ra)
            dirZ[i] = sin(dec)
            radiusDeg[i] = angularSizeDeg(o)
            // Half the diameter is compared with 1°, so a 120' object (2.0°) is binned and a 121'
            // one goes on the wide list. Every binned object then reaches at most 1° from its
            // position, which the query's padding relies on.
            if (radiusDeg[i] / 2.0 > RADIUS_LIMIT) {
                wide.add(i)
            } else {
                pending.getOrPut(cellOf(o.raDeg, o.decDeg)) { ArrayList() }.add(i)
            }
        }

        // Cells with no objects share one zero-length array.
        cellIndex = Array(decBins * raBins) { cell ->
            pending[cell]?.sortedByDescending { radiusDeg[it] }?.toIntArray() ?: EMPTY
        }
        largeIndices = wide.sortedByDescending { radiusDeg[it] }.toIntArray()
    }

    private fun cellOf(raDeg: Double, decDeg: Double): Int {
        // Example: RA −10°, Dec 45° gives row floor(135/2) = 67, column 350/2 = 175, cell 67 × 180
        // + 175 = 12235. Dec 90 is clamped into row 89.
        val row = floor((decDeg + 90.0) / CELL_SIZE_DEG).toInt().coerceIn(0, decBins - 1)
        val col = floor(((raDeg % 360.0) + 360.0) % 360.0 / CELL_SIZE_DEG).toInt()
            .coerceIn(0, raBins - 1)
        return row * raBins + col
    }

    /**
     * Returns the objects at least [minAngularSizeDeg] wide whose disc
     * overlaps the circle of [searchRadiusDeg] around the given position.
     */
    fun query(
        raDeg: Double, decDeg: Double, searchRadiusDeg: Double,
        minAngularSizeDeg: Double,
    ): ConeResult {
        val matches = ArrayList<CatalogObject>()
        var truncated = false
        var examined = 0
        var cellsRead = 1

        // Direction of the search centre; each object test is a dot product
        // with this vector.
        val c1Ra = Math.toRadians(raDeg)
        val c1Dec = Math.toRadians(decDeg)
        val c1X = cos(c1Dec) * cos(c1Ra)
        val c1Y = cos(c1Dec) * sin(c1Ra)
        val c1Z = sin(c1Dec)

        /**
         * Counts [i] as examined.  Returns false when [i] is below the size
         * cut, so the rest of its widest-first list can be skipped; otherwise
         * adds [i] if its disc overlaps the search circle and returns true.
         */
        fun considerObject(i: Int): Boolean {
            // The object that stops a scan is counted too.
            examined++
            if (radiusDeg[i] < minAngularSizeDeg) {
                return false
            }
            val c2 = dirX[i] * c1X + dirY[i] * c1Y + dirZ[i] * c1Z
            // Overlap when the separation is within the search radius plus
            // the object's half-size; compared as cosines.
            val theta2 = Math.toRadians(min(180.0, searchRadiusDeg + radiusDeg[i] / 2.0))
            if (c2 >= cos(theta2)) {
                matches.add(objects[i])
            }
            return true
        }

        // Wide objects first; once one is below the size cut, the rest of the
        // sorted list is too.
        for (i in largeIndices) {
            if (!considerObject(i)) {
                truncated = true
                break
            }
        }

        val padded = searchRadiusDeg + 1.0   // binned objects reach at most 1° beyond their cell position
        val minDec = max(-90.0, decDeg - padded)
        val maxDec = min(90.0, decDeg + padded)
        val minDecBin = floor((minDec + 90.0) / CELL_SIZE_DEG).toInt()
            .coerceIn(0, decBins - 1)
        val maxDecBin = floor((maxDec + 90.0) / CELL_SIZE_DEG).toInt()
            .coerceIn(0, decBins - 1)
        // With at least 90° of padding the band reaches a pole, where every RA is within reach, so
        // each row is read whole.
        val bandCoversPole = padded >= 90.0

        for (decBin in minDecBin..maxDecBin) {
            val binDecMin = -90.0 + decBin * CELL_SIZE_DEG

            // RA half-width of the search circle within this row, clipped to
            // the searched Dec band.
            val extent = if (bandCoversPole) {
                180.0
            } else {
                extentDeg(
                    decDeg, padded,
                    max(binDecMin, minDec),
                    min(binDecMin + CELL_SIZE_DEG, maxDec),
                )
            }
            // Columns from (raDeg - extent) to (raDeg + extent), wrapped mod
            // 360; an extent of 180° simply covers every column.
            val raBins = if (extent < 180.0) {
                (floor((raDeg - extent) / CELL_SIZE_DEG).toInt()..
                        floor((raDeg + extent) / CELL_SIZE_DEG).toInt())
            } else {
                0 until this.raBins
            }
            // Wrapped columns may repeat; visit each cell once.
            val visited = HashSet<Int>()
            for (bin in raBins) {
                val cell = this.raBins * decBin +
                        Math.floorMod(bin, this.raBins)
                if (!visited.add(cell)) continue
                cellsRead++
                for (i in cellIndex[cell]) {
                    // Stopping ends only this cell's bucket; each bucket is sorted on its own, so
                    // the remaining cells are still scanned.
                    if (!considerObject(i)) {
                        truncated = true
                        break
                    }
                }
            }
        }

        return ConeResult(matches, truncated, examined, cellsRead)
    }

    /**
     * Object sizes and the angular geometry of the query's wrapping RA test
     * ([extentDeg]).
     */
    companion object Geometry {

        /**
         * An object's diameter in degrees: its catalogued angular size in
         * arcminutes when present, positive and finite, otherwise 5'.
         */
        fun angularSizeDeg(obj: CatalogObject): Double {
            // Missing, zero, negative, NaN or infinite sizes all become 5', about 0.083°.
            val sizeArcmin = obj.majorAxisArcmin?.takeIf { it.isFinite() && it > 0.0 } ?: 5.0
            return sizeArcmin / 60.0
        }

        /**
         * Half-width in RA, in degrees, of the part of the circle of
         * [searchRadiusDeg] around Dec [decDeg] that lies between
         * [minDecDeg] and [maxDecDeg].
         */
        fun extentDeg(
            decDeg: Double, searchRadiusDeg: Double,
            minDecDeg: Double, maxDecDeg: Double,
        ): Double {
            val c1Dec = Math.toRadians(decDeg)
            val radius = Math.toRadians(searchRadiusDeg)
            val cosQuery = cos(c1Dec)
            if (cosQuery < 1e-12) return 180.0  // at a pole every RA qualifies

            // The reach rises to a single peak at the axis crossing, so the band's widest point is
            // at one of its edges unless that peak lies inside it.
            var extentDeg = max(
                hourAngleLimit(radius, c1Dec, cosQuery, minDecDeg),
                hourAngleLimit(radius, c1Dec, cosQuery, maxDecDeg),
            )
            // The circle is widest in RA at sin(dec) = sin(decDeg) / cos(radius);
            // include that point when it falls inside the band.
            val axisCrossing = sin(c1Dec) / cos(radius)
            if (kotlin.math.abs(axisCrossing) <= 1.0) {
                val crossingDec = Math.toDegrees(asin(axisCrossing))
                if (crossingDec in minDecDeg..maxDecDeg) {
                    extentDeg = max(
                        extentDeg,
                        hourAngleLimit(radius, c1Dec, cosQuery, crossingDec),
                    )
                }
            }
            // Small margin against rounding error.
            return min(180.0, extentDeg + 1e-6)
        }

        /**
         * [extentDeg]'s per-Dec bound: the hour angle up to which the circle
         * around [c1Dec] (cosine [cosQuery]) reaches at Dec [eDecDeg].
         */
        private fun hourAngleLimit(
            radius: Double, c1Dec: Double, cosQuery: Double, eDecDeg: Double,
        ): Double {
            val boundDec = Math.toRadians(eDecDeg)
            val cosBoundDec = cos(boundDec)
            if (cosBoundDec < 1e-12) return 180.0   // point at a pole passes (almost) any RA
            // Spherical law of cosines solved for the hour angle H:
            // cos H = (cos r − sin δ · sin δ0) / (cos δ · cos δ0).
            val argument = (cos(radius) - sin(boundDec) * sin(c1Dec)) / (cosBoundDec * cosQuery)
            return when {
                argument <= -1.0 -> 180.0   // every RA at this Dec is within reach
                argument >= 1.0 -> 0.0      // the circle does not reach this Dec
                else -> Math.toDegrees(acos(argument))
            }
        }

        // RA and Dec bin side in degrees.
        private const val CELL_SIZE_DEG = 2.0

        // Objects whose half-size exceeds this stay outside the cell buckets.
        private const val RADIUS_LIMIT = 1.0

        private val EMPTY = IntArray(0)
    }

}
