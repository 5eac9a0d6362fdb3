package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.ObjectNameMatcher
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Spatial bucket index over a set of catalog objects, used for cone queries.
 *
 * Objects are binned into 2° x 2° cells (90 declination bands x 180 RA columns).
 * Objects whose half-size exceeds [wideThresholdDeg] are kept in one separate
 * bucket instead. Every bucket is sorted largest-first and carries suffix
 * OR-accumulations of catalog/type membership bits, so a scan can tell whether
 * any remaining object could still pass a filter.
 */
class SkyIndex(val objects: List<CatalogObject>) {
    // Unit vectors and angular sizes for exact cone acceptance.
    private val unitX = DoubleArray(objects.size)
    private val unitY = DoubleArray(objects.size)
    private val unitZ = DoubleArray(objects.size)
    private val sizeDeg = DoubleArray(objects.size)

    // One bit per ObjectNameMatcher.catalogPrefixes entry (set via matchesDesignation),
    // one bit per CatalogFilter.entries index.
    private val catalogMasks = IntArray(objects.size)
    private val typeMasks = IntArray(objects.size)

    // Objects with sizeDeg / 2 > [wideThresholdDeg] live outside the grid in this
    // single bucket, which is scanned on every query.
    private val wideBucket: CellBucket

    // One bucket per grid cell, decCells x raCells, indexed by cellIndex().
    private val cellBuckets: Array<CellBucket>

    init {
        var wide = ArrayList<Int>()
        val building = HashMap<Int, MutableList<Int>>()
        val prefixes = ObjectNameMatcher.catalogPrefixes
        objects.forEachIndexed { index, obj ->
            prefixes.forEachIndexed { bit, (prefix, _) ->
                if (ObjectNameMatcher.matchesDesignation(obj, prefix)) catalogMasks[index] = catalogMasks[index] or (1 shl bit)
            }
            CatalogFilter.entries.forEach { type ->
                if (type.matches(obj)) typeMasks[index] = typeMasks[index] or (1 shl type.ordinal)
            }
            val raRad = Math.toRadians(obj.raDeg)
            val decRad = Math.toRadians(obj.decDeg)
            unitX[index] = cos(decRad) * cos(raRad)
            unitY[index] = cos(decRad) * sin(raRad)
            unitZ[index] = sin(decRad)
            sizeDeg[index] = radiusDegrees(obj)
            // Only objects with a half-size of 1° or less may enter the grid, since search widens
            // the cone by exactly that much. Example: a 150' major axis gives 2.5°, a half-size of
            // 1.25°, so the object goes to the wide bucket.
            if (sizeDeg[index] / 2.0 > wideThresholdDeg) {
                wide.add(index)
            } else {
                building.getOrPut(cellIndex(obj.raDeg, obj.decDeg)) { mutableListOf() }.add(index)
            }
        }
        // Empty cells share one empty bucket instead of allocating one each.
        cellBuckets = Array(decCells * raCells) { cell -> building[cell]?.let { buildBucket(it) } ?: EMPTY_BUCKET }
        wideBucket = buildBucket(wide)
    }

    /**
     * Sorts the ids largest-first and precomputes, for every position, the OR of
     * the catalog and type bits of that object and all objects after it.
     */
    private fun buildBucket(stored: List<Int>): CellBucket {
        val ids = stored.sortedByDescending { sizeDeg[it] }.toIntArray()
        val restCatalog = IntArray(ids.size)
        val restType = IntArray(ids.size)
        var catalogAcc = 0
        var typeAcc = 0
        // Walking backwards makes each position's bits cover that object and every later one.
        for (position in ids.indices.reversed()) {
            catalogAcc = catalogAcc or catalogMasks[ids[position]]
            typeAcc = typeAcc or typeMasks[ids[position]]
            restCatalog[position] = catalogAcc
            restType[position] = typeAcc
        }
        return CellBucket(ids, restCatalog, restType)
    }

    private fun cellIndex(raDeg: Double, decDeg: Double): Int {
        // Declination +90 would give band 90; the clamp keeps it in the top band.
        val decBucket = floor((decDeg + 90.0) / cellSizeDeg).toInt().coerceIn(0, decCells - 1)
        // The double modulo maps any RA into [0, 360). Example: -10 becomes 350, and 360 becomes
        // 0.
        val normalizedRa = ((raDeg % 360.0) + 360.0) % 360.0
        // The clamp catches a tiny negative RA that rounds up to exactly 360.
        val raBucket = floor(normalizedRa / cellSizeDeg).toInt().coerceIn(0, raCells - 1)
        return decBucket * raCells + raBucket
    }

    /**
     * Objects whose disk (half their angular size) intersects the cone of
     * [radiusDeg] around (raDeg, decDeg), exact by spherical distance. Candidate
     * cells are taken from a cone widened by one degree.
     *
     * Objects smaller than [minSizeDeg] are not returned; [SearchResult.truncated]
     * is set when such skipped objects could have passed [filter] (`null` = no filter).
     */
    fun search(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        minSizeDeg: Double,
        filter: FilterMask?
    ): SearchResult {
        val matches = ArrayList<CatalogObject>()
        var stopped = false
        var examined = 0
        // The wide bucket counts as one cell read.
        var cellsRead = 1

        // Unit vector of the search center.
        val ra = Math.toRadians(raDeg)
        val dec = Math.toRadians(decDeg)
        val cx = cos(dec) * cos(ra)
        val cy = cos(dec) * sin(ra)
        val cz = sin(dec)

        // Returns true when the bucket holds skipped small objects that could pass the filter.
        fun scanBucket(bucket: CellBucket): Boolean {
            val ids = bucket.ids
            for (slot in ids.indices) {
                val objectId = ids[slot]
                examined += 1
                // Small objects sort to the bucket tail: once one falls below the
                // size cutoff, so do all remaining ones.
                if (sizeDeg[objectId] < minSizeDeg) {
                    if (filter == null) return true
                    // The suffix OR lacks every masked bit, so no remaining object could pass, and
                    // nothing is reported as truncated.
                    if (filter.catalogMask != 0 && (bucket.restCatalogBits[slot] and filter.catalogMask) == 0) return false
                    if (filter.typeMask != 0 && (bucket.restTypeBits[slot] and filter.typeMask) == 0) return false
                    if (filter.catalogMask != 0 && filter.typeMask != 0) {
                        // The suffix ORs cannot show that one object matches both
                        // masks, so check the remaining objects one by one.
                        for (rest in slot until ids.size) {
                            // The object at slot was already counted above.
                            if (rest > slot) examined += 1
                            if (filter.matches(catalogMasks[ids[rest]], typeMasks[ids[rest]])) return true
                        }
                        return false
                    }
                    return true
                }
                if (filter == null || filter.matches(catalogMasks[objectId], typeMasks[objectId])) {
                    // Acceptance threshold: search cone plus this object's angular
                    // half-size, clamped to 180 deg.
                    val angle = Math.toRadians(min(180.0, radiusDeg + sizeDeg[objectId] / 2.0))
                    val cosThreshold = cos(angle)
                    val ux = unitX[objectId]
                    val uy = unitY[objectId]
                    val uz = unitZ[objectId]
                    // Dot product of the two unit vectors = cosine of the angular
                    // distance between this object and the search center.
                    if (ux * cx + uy * cy + uz * cz >= cosThreshold) matches.add(objects[objectId])
                }
            }
            return false
        }

        // Wide objects first; they are not in the grid.
        if (scanBucket(wideBucket)) stopped = true

        // The extra degree equals wideThresholdDeg: a grid object's half-size is at most 1°, so
        // any grid object whose disk touches the cone has its center within reach.
        val reach = radiusDeg + 1.0
        val minDec = max(-90.0, decDeg - reach)
        val maxDec = min(90.0, decDeg + reach)
        val minDecBucket = floor((minDec + 90.0) / cellSizeDeg).toInt().coerceIn(0, decCells - 1)
        val maxDecBucket = floor((maxDec + 90.0) / cellSizeDeg).toInt().coerceIn(0, decCells - 1)
        // A reach of 90° or more makes the widened cone touch or cover a pole, so every RA column
        // of every band is read.
        val poleCase = reach >= 90.0
        for (decIndex in minDecBucket..maxDecBucket) {
            // The band's part of the widened cone decides the RA half-width.
            val zoneLow = -90.0 + decIndex * cellSizeDeg
            // The band is clipped to the cone's declination span, so partly covered edge bands get
            // only the width they need.
            val halfWidth = if (poleCase) 180.0 else capRadius(decDeg, reach, max(zoneLow, minDec), min(zoneLow + cellSizeDeg, maxDec))
            val raRange: IntRange
            val wrap: Boolean
            if (halfWidth >= 180.0) {
                // The whole band is in range.
                raRange = 0 until raCells
                // The range already spans 0..179, so no folding is needed.
                wrap = false
            } else {
                // Bounds may fall below 0 or past the last column. Example: raDeg 1, halfWidth 3
                // gives columns -1..2, which fold to 179, 0, 1 and 2.
                raRange = IntRange(floor((raDeg - halfWidth) / cellSizeDeg).toInt(), floor((raDeg + halfWidth) / cellSizeDeg).toInt())
                wrap = true
            }
            // Columns folded past 0/360 deg are read only once per band.
            val seenColumns = HashSet<Int>()
            for (column in raRange) {
                val raIndex = if (wrap) Math.floorMod(column, raCells) else column
                if (seenColumns.add(raIndex)) {
                    cellsRead += 1
                    if (scanBucket(cellBuckets[decIndex * raCells + raIndex])) stopped = true
                }
            }
        }
        return SearchResult(
            objects = matches,
            truncated = stopped,
            examined = examined,
            cellsRead = cellsRead
        )
    }

    /** Result of [search]: matches, truncation flag, work counters. */
    class SearchResult(
        val objects: List<CatalogObject>,
        val truncated: Boolean,
        val examined: Int,
        val cellsRead: Int
    )

    /**
     * Filter predicate over the membership bitsets; a mask of 0 does not restrict.
     * Built by [filterMask].
     */
    class FilterMask(val catalogMask: Int, val typeMask: Int) {
        /**
         * Infix `and` binds tighter than `!=`, so each test reads as (objectCatalog and
         * catalogMask) != 0.
         */
        fun matches(objectCatalog: Int, objectType: Int): Boolean =
            (catalogMask == 0 || objectCatalog and catalogMask != 0) &&
                (typeMask == 0 || objectType and typeMask != 0)
    }

    /** Builds a [FilterMask] from type filters and catalog prefix names; null when neither restricts anything. */
    fun filterMask(
        typeFilters: Set<CatalogFilter>,
        catalogNames: Set<String>,
    ): FilterMask? {
        // Shifts by 32 or more wrap in Kotlin, so bits stay distinct only with fewer than 32
        // filters or prefixes.
        val typeMask = typeFilters.fold(0) { mask, type -> mask or (1 shl type.ordinal) }
        val prefixes = ObjectNameMatcher.catalogPrefixes.map { (prefix, _) -> prefix }
        // If any name is not a known catalog prefix, the catalog mask is dropped
        // and catalogs are not filtered at all.
        val catalogMask = if (catalogNames.any { name -> prefixes.indexOf(name) < 0 }) 0 else
            catalogNames.fold(0) { mask, name -> mask or (1 shl prefixes.indexOf(name)) }
        return if (typeMask == 0 && catalogMask == 0) null else FilterMask(catalogMask, typeMask)
    }

    private class CellBucket(
        val ids: IntArray,
        val restCatalogBits: IntArray,
        val restTypeBits: IntArray,
    )

    companion object {
        private const val decCells = 90
        private const val raCells = 180
        private const val cellSizeDeg = 2.0

        // Objects whose half-size exceeds this (in degrees) leave the grid.
        private const val wideThresholdDeg = 1.0
        private val EMPTY_BUCKET = CellBucket(IntArray(0), IntArray(0), IntArray(0))

        /** Angular size in degrees: majorAxisArcmin/60, 5' fallback when missing or invalid. */
        fun radiusDegrees(obj: CatalogObject): Double {
            val major = obj.majorAxisArcmin
            // Missing, zero, negative or non-finite axes fall back to 5', about 0.083°. Example:
            // 30' gives 0.5°.
            val arcmin = if (major != null && major.isFinite() && major > 0.0) major else 5.0
            return arcmin / 60.0
        }

        /**
         * RA half-width in degrees of the cap of [radiusDeg] around declination
         * [decDeg], within the declination band [minDec]..[maxDec]: the larger of the
         * values at the band edges and, when it lies inside the band, at the
         * declination where the cap is widest. 180 when the center is at a pole.
         */
        fun capRadius(decDeg: Double, radiusDeg: Double, minDec: Double, maxDec: Double): Double {
            val dec = Math.toRadians(decDeg)
            val radius = Math.toRadians(radiusDeg)
            val cosDec = cos(dec)
            // A center at a pole has no defined RA, so the whole band is read.
            if (cosDec < 1e-12) return 180.0
            var best = max(edgeAngle(radius, dec, cosDec, minDec), edgeAngle(radius, dec, cosDec, maxDec))
            // Declination of the widest point of the cap.
            val interior = sin(dec) / cos(radius)
            // asin is only defined on -1..1; outside it, the band edges alone decide the width.
            if (interior in -1.0..1.0) {
                val interiorDec = Math.toDegrees(asin(interior))
                if (interiorDec in minDec..maxDec) best = max(best, edgeAngle(radius, dec, cosDec, interiorDec))
            }
            // A small margin so rounding never drops a boundary column; the result is capped at
            // the full half-circle.
            return min(180.0, best + 1e-6)
        }

        // RA offset (degrees) at which the cap boundary crosses declination
        // [bandDecDeg], from the spherical law of cosines.
        private fun edgeAngle(radiusRad: Double, decRad: Double, cosDec: Double, bandDecDeg: Double): Double {
            val angle = Math.toRadians(bandDecDeg)
            val cosAngle = cos(angle)
            // At a pole all RAs meet, so the width cannot be bounded.
            if (cosAngle < 1e-12) return 180.0
            val denominator = cosAngle * cosDec
            // From the law of cosines, cos r = sin a sin d + cos a cos d cos ΔRA, solved for cos
            // ΔRA.
            val value = (cos(radiusRad) - sin(angle) * sin(decRad)) / denominator
            return when {
                // The whole band at this declination lies inside the cap, so every RA qualifies;
                // at 1 or more the cap does not reach this declination.
                value <= -1.0 -> 180.0
                value >= 1.0 -> 0.0
                else -> Math.toDegrees(acos(value))
            }
        }
    }
}
