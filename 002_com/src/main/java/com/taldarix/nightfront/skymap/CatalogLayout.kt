/*
 * Turns constellation path vertices into one label position per constellation, then chooses which
 * sized label boxes to draw. buildLabels averages each constellation's distinct vertices as unit
 * vectors on the sphere. layoutLabels greedily accepts the boxes nearest a given centre, rejecting
 * any that leave the bounds or come within gap of a box already accepted. The two functions share
 * no state.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CatalogLayout {
    // Each label sits at the normalized mean of its path's distinct vertices.
    fun buildLabels(paths: List<ConstellationPath>): List<LabelPosition> {
        // One set of rounded coordinate keys per abbreviation, so a vertex repeated across several
        // paths of the same constellation is counted once; LinkedHashMap keeps the output in
        // first-seen order.
        val keys = LinkedHashMap<String, HashSet<Pair<Long, Long>>>()
        val points = LinkedHashMap<String, ArrayList<DoubleArray>>()
        for (path in paths) {
            val seen = keys.getOrPut(path.abbreviation) { HashSet() }
            val vectors = points.getOrPut(path.abbreviation) { ArrayList() }
            for (i in 0 until path.pointCount) {
                // Rounding to millionths of a degree merges near-equal vertices: RA 10.0000004 and
                // 10.0000001 both give the key 10000000.
                val key = Pair(
                    Math.round(path.raDeg[i] * 1_000_000.0),
                    Math.round(path.decDeg[i] * 1_000_000.0),
                )
                if (!seen.add(key)) continue
                val alpha = Math.toRadians(path.raDeg[i])
                val delta = Math.toRadians(path.decDeg[i])
                vectors.add(doubleArrayOf(cos(delta) * cos(alpha), cos(delta) * sin(alpha), sin(delta)))
            }
        }

        val result = ArrayList<LabelPosition>()
        for ((abbrev, vectors) in points) {
            // A constellation whose paths have pointCount 0 gets no label.
            if (vectors.isEmpty()) continue
            var x = 0.0; var y = 0.0; var z = 0.0
            for (v in vectors) { x += v[0]; y += v[1]; z += v[2] }
            val norm = sqrt(x * x + y * y + z * z)
            // Summing vectors instead of degrees handles wrap-around: RA 350 and 10 at dec 0 sum
            // to (2cos10°, 0, 0), giving RA 0 rather than 180. A near-zero sum, as from two
            // opposite points, falls back to the first vertex.
            val unit = if (norm < 1e-9) vectors[0] else doubleArrayOf(x / norm, y / norm, z / norm)
            var raDeg = Math.toDegrees(atan2(unit[1], unit[0]))
            // atan2 returns (-180, 180], so -90 becomes 270 and RA stays in [0, 360).
            if (raDeg < 0) raDeg += 360.0
            val decDeg = Math.toDegrees(atan2(unit[2], Math.hypot(unit[0], unit[1])))
            result.add(
                LabelPosition(
                    abbreviation = abbrev,
                    name = ConstellationNames.names[abbrev] ?: abbrev,
                    raDeg = raDeg,
                    decDeg = decDeg,
                )
            )
        }
        return result
    }

    // Greedy placement: labels nearest to (cx, cy) go first, later overlapping ones are dropped.
    fun layoutLabels(
        labels: List<LabelBox>,
        bounds: Bounds,
        cx: Double,
        cy: Double,
        gap: Double = 6.0,
    ): List<LabelBox> {
        val placed = ArrayList<LabelBox>()
        // Squared distance is enough for ordering; sortedBy is stable, so labels at equal distance
        // keep their input order.
        val ordered = labels.sortedBy {
            val dx = it.ra - cx
            val dy = it.dec - cy
            dx * dx + dy * dy
        }
        for (label in ordered) {
            // Boxes that stick out of the bounds are skipped, not clipped.
            if (label.left < bounds.left || label.right > bounds.right ||
                label.top < bounds.top || label.bottom > bounds.bottom) continue
            var collides = false
            for (p in placed) {
                // Each pair is padded by gap: with gap 6 and p.right 100, a label whose left is
                // 105 still overlaps horizontally, while one at 106 does not.
                if (label.left < p.right + gap && p.left < label.right + gap &&
                    label.top < p.bottom + gap && p.top < label.bottom + gap) {
                    collides = true
                    break
                }
            }
            if (!collides) placed.add(label)
        }
        return placed
    }

    class LabelBox(
        val source: LabelPosition,
        val ra: Double,
        val dec: Double,
        val width: Double,
        val height: Double,
    ) {
        /**
         * Edges are recomputed from the centre on each read; top is the smaller y value, matching
         * the bounds check.
         */
        val left: Double get() = ra - width / 2
        val right: Double get() = ra + width / 2
        val top: Double get() = dec - height / 2
        val bottom: Double get() = dec + height / 2
    }

    class Bounds(val left: Double, val top: Double, val right: Double, val bottom: Double)
}
