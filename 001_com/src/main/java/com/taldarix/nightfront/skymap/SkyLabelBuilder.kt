package com.taldarix.nightfront.skymap

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Folds catalog positions ([CatalogChunk]) into one on-sky [Label] per constellation: the
 * normalised average of every point of that constellation on the unit sphere. An approximation
 * of the constellation center, but good enough to anchor a label.
 *
 * Points repeated within a constellation (to 1e-6 degrees) count only once.
 */
object SkyLabelBuilder {

    /**
     * Chunks sharing an abbreviation merge into one constellation. Labels come out in order of
     * first appearance, since mutableMapOf keeps insertion order. An abbreviation whose every
     * point was a duplicate still gets a map entry; its empty list is skipped below.
     */
    fun buildLabels(chunks: List<CatalogChunk>): List<Label> {
        val seen = mutableMapOf<String, MutableSet<Pair<Long, Long>>>()
        val unit = mutableMapOf<String, MutableList<DoubleArray>>()

        for (chunk in chunks) {
            val keys = seen.getOrPut(chunk.abbreviation) { mutableSetOf() }
            val accum = unit.getOrPut(chunk.abbreviation) { mutableListOf() }
            for (i in 0 until chunk.count) {
                val ra = chunk.raDegs[i].toDouble()
                val dec = chunk.decDegs[i].toDouble()
                // The key rounds to 1e-6 degrees, so ra 10.0000004 and 10.0 both give 10000000 and
                // the second is skipped. Keys are per abbreviation, so one point in two
                // constellations counts in each.
                if (!keys.add(Math.round(ra * 1e6) to Math.round(dec * 1e6))) continue // exact dup
                val raRad = Math.toRadians(ra)
                val decRad = Math.toRadians(dec)
                accum.add(
                    doubleArrayOf(
                        cos(decRad) * cos(raRad),
                        cos(decRad) * sin(raRad),
                        sin(decRad),
                    ),
                )
            }
        }

        val labels = mutableListOf<Label>()
        for ((abbr, vecs) in unit) {
            if (vecs.isEmpty()) continue
            val mx = vecs.sumOf { it[0] }
            val my = vecs.sumOf { it[1] }
            val mz = vecs.sumOf { it[2] }
            val norm = sqrt(mx * mx + my * my + mz * mz)
            // Points that cancel out, such as a lone antipodal pair, sum to near zero. Dividing by
            // that norm would give NaN or a meaningless direction.
            val (x, y, z) = if (norm < 1e-9) {
                // Centre of mass collapses to (near) the origin; fall back to the first point so
                // the label still anchors somewhere sensible.
                Triple(vecs[0][0], vecs[0][1], vecs[0][2])
            } else {
                Triple(mx / norm, my / norm, mz / norm)
            }
            var ra = Math.toDegrees(atan2(y, x))
            // atan2 returns -180..180 degrees; this shifts it to 0..360, so -90 becomes 270.
            if (ra < 0.0) ra += 360.0
            // This stays within -90..90 even when a rounded z would push asin past its domain.
            val dec = Math.toDegrees(atan2(z, hypot(x, y)))
            // An abbreviation missing from the table is used as its own display name.
            labels.add(Label(abbr, ConstellationNames.names[abbr] ?: abbr, ra, dec))
        }
        return labels
    }

    /** A label's bounding box, centred at ([ra], [dec]). */
    class LabelBox(val label: Label, val ra: Double, val dec: Double, val width: Double, val height: Double) {
        val left: Double get() = ra - width / 2
        val right: Double get() = ra + width / 2
        /**
         * With a positive height, top is the smaller dec, so dec grows downward here, like screen
         * y.
         */
        val top: Double get() = dec - height / 2
        val bottom: Double get() = dec + height / 2
    }

    /** The rectangle a label must stay inside to be drawn. */
    class Bounds(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /**
     * Keeps a label only if it lies wholly inside [bounds] and is at least [padding] clear of
     * every label already kept (nearest the view centre first), so kept labels can't overlap.
     */
    fun declutter(
        boxes: List<LabelBox>,
        bounds: Bounds,
        centerRa: Double,
        centerDec: Double,
        padding: Double = 6.0,
    ): List<LabelBox> {
        val kept = mutableListOf<LabelBox>()
        /**
         * Distance is planar in degrees and RA does not wrap, so RA 359 and RA 1 are 358 apart.
         * The sort is stable, so ties keep input order.
         */
        val nearestFirst = boxes.sortedWith(
            compareBy({ hypot(it.ra - centerRa, it.dec - centerDec) }),
        )
        for (box in nearestFirst) {
            // The comparisons are strict and negated, so a box whose edge lies exactly on a bound
            // still counts as inside.
            val insideBounds = !(box.left < bounds.left) &&
                !(box.right > bounds.right) &&
                !(box.top < bounds.top) &&
                !(box.bottom > bounds.bottom)
            if (!insideBounds) continue
            // Boxes clash only when their gap is less than padding. With o.right = 10 and padding
            // 6, a box starting at left 16 is kept.
            val clash = kept.any { o ->
                box.left < o.right + padding &&
                    o.left < box.right + padding &&
                    box.top < o.bottom + padding &&
                    o.top < box.bottom + padding
            }
            if (!clash) kept.add(box)
        }
        return kept
    }
}
