package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.astro.CatalogEntry.FieldFrame
import com.taldarix.nightfront.astro.CatalogEntry.Offset
import com.taldarix.nightfront.model.SkyPosition
import com.taldarix.nightfront.astro.gnomonicProject
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Matching and proposal logic for labeled comparison points: which points lie
 * inside a field frame, and which rotation or offset of the frame takes in at
 * least three of them. Containment is tested in the flat plane of the gnomonic
 * projection from [com.taldarix.nightfront.astro].
 */
object ComparisonSearch {
    /**
     * Copy of [bounds] with width and height scaled by [scale], each at least 1 px.
     */
    fun scaleFrame(bounds: Bounds, scale: Double): Bounds =
        bounds.copy(
            widthPx = (bounds.widthPx * scale).roundToInt().coerceAtLeast(1),
            heightPx = (bounds.heightPx * scale).roundToInt().coerceAtLeast(1),
        )

    /** [bounds] scaled to 90%, the frame used for matching. */
    fun scaleFrameDefault(bounds: Bounds): Bounds = scaleFrame(bounds, 0.9)

    /** Corners of the frame polygon, or null unless there are exactly four. */
    fun findStarPositions(
        candidateRa: Double,
        candidateDec: Double,
        positionAngleDeg: Double,
        bounds: Bounds,
    ): List<SkyPosition>? =
        runCatching {
            // single() throws unless exactly one match comes back, and runCatching turns that, or
            // any throw from create, into null; callers treat null as an empty frame.
            FieldFrame.create(
                centerRa = candidateRa,
                centerDec = candidateDec,
                rotationDegrees = positionAngleDeg,
                drawnWidth = 1,
                drawnHeight = 1,
                offset = Offset.Fixed(0.0),
                bounds = bounds,
            ).matches.single().corners
        }.getOrNull()?.takeIf { it.size == 4 }

    /**
     * For each point, whether it lies inside the frame's footprint polygon
     * (after gnomonic projection). Returns a same-length list of booleans.
     */
    fun matchComparisonPoints(
        points: List<ComparisonPoint>,
        candidateRa: Double,
        candidateDec: Double,
        positionAngleDeg: Double,
        bounds: Bounds,
    ): List<Boolean> {
        if (!bounds.isValid) return points.map { false }
        // matchComparisonPoints searches within the scaled frame (90%) by default.
        val corners = findStarPositions(
            candidateRa,
            candidateDec,
            positionAngleDeg,
            scaleFrameDefault(bounds),
        ) ?: return points.map { false }
        val ring = projectToPixels(corners, candidateRa, candidateDec) ?: return points.map { false }
        return points.map { p ->
            val px = gnomonicProject(p.raDeg, p.decDeg, candidateRa, candidateDec)
            // A point that cannot be projected counts as outside.
            px != null && containsPoint(ring, px)
        }
    }

    /** Number of points inside the frame. */
    fun countMatches(
        points: List<ComparisonPoint>,
        candidateRa: Double,
        candidateDec: Double,
        positionAngleDeg: Double,
        bounds: Bounds,
    ): Int = matchComparisonPoints(points, candidateRa, candidateDec, positionAngleDeg, bounds).count { it }

    /**
     * Keep the current framing if at least 3 points are inside; else try
     * rotations in 1° steps (most points, at least 3, at the angle nearest the
     * current rotation); else an offset search around the selected star;
     * else "none".
     */
    fun findBestProposal(
        points: List<ComparisonPoint>,
        candidateRa: Double,
        candidateDec: Double,
        plateAngleDeg: Double?,
        fieldBounds: Bounds,
        starRa: Double,
        starDec: Double,
    ): ComparisonProposal {
        // No plate angle is taken as 0°.
        val baseAngleDeg = plateAngleDeg ?: 0.0
        val startCount =
            countMatches(points, candidateRa, candidateDec, baseAngleDeg, fieldBounds)
        if (startCount >= 3) {
            return ComparisonProposal(
                kind = "keep",
                positionAngleDeg = null,
                center = null,
                inField = startCount,
                atHostRotation = startCount,
            )
        }

        // Rotating the frame never moves the points, so they are projected once and reused for
        // every angle; points that fail projection are dropped.
        val pixelListForHost =
            points.mapNotNull { gnomonicProject(it.raDeg, it.decDeg, candidateRa, candidateDec) }

        // One bin per degree over 0–179; pickPeakAngle later picks which of the two half-turns to
        // use.
        val histogram = IntArray(180)
        for (step in 0 until 180) {
            val candidateAngle = step * 1.0
            val corners =
                findStarPositions(
                    candidateRa,
                    candidateDec,
                    candidateAngle,
                    scaleFrameDefault(fieldBounds),
                )
            val ring = corners?.let { projectToPixels(it, candidateRa, candidateDec) }
            histogram[step] =
                if (ring == null) 0 else pixelListForHost.count { containsPoint(ring, it) }
        }

        val maxCount = histogram.maxOrNull() ?: 0
        // A rotation is proposed only when it strictly beats the current count.
        val bestAngle: Double? =
            if (maxCount > startCount) pickPeakAngle(histogram, maxCount, baseAngleDeg) else null
        // maxCount > startCount alone does not give 3, since startCount is below 3 here.
        if (maxCount >= 3 && bestAngle != null) {
            return ComparisonProposal(
                kind = "rotate",
                positionAngleDeg = bestAngle,
                center = null,
                inField = maxCount,
                atHostRotation = startCount,
            )
        }

        val fallback =
            searchOffsetProposal(
                points = points,
                starRa = starRa,
                starDec = starDec,
                baseAngleDeg = baseAngleDeg,
                fieldBounds = fieldBounds,
            )
        if (fallback != null) {
            // searchOffsetProposal always leaves atHostRotation at 0; the real starting count
            // replaces it.
            return fallback.copy(atHostRotation = startCount)
        }
        // A better but sub-3 rotation is still reported, with its count.
        return ComparisonProposal(
            kind = "none",
            positionAngleDeg = bestAngle,
            center = null,
            inField = if (bestAngle != null) maxCount else startCount,
            atHostRotation = startCount,
        )
    }

    private fun pickPeakAngle(
        histogram: IntArray,
        maxCount: Int,
        baseAngleDeg: Double,
    ): Double? {
        // midpoint of the max-count run axially nearest baseAngleDeg, then the
        // direction (of the two 180° apart) nearest the current rotation.
        if (histogram.all { it == maxCount }) return null
        data class Run(val startIdx: Int, val length: Int)
        val n = histogram.size
        val runs = mutableListOf<Run>()
        for (i in 0 until n) {
            // A run starts only where the previous bin, taken circularly, differs; a run wrapping
            // from 179 to 0 is therefore found once, at its start.
            if (histogram[i] == maxCount && histogram[(i - 1 + n) % n] != maxCount) {
                var length = 0
                while (length < n && histogram[(i + length) % n] == maxCount) length++
                runs += Run(i, length)
            }
        }
        // Middle bin of the run in degrees; start 178 with length 3 gives 179.0, start 179 with
        // length 2 gives 179.5, and % 180 wraps past the last bin.
        fun runMid(r: Run) = (r.startIdx + (r.length - 1) / 2.0) * 1.0 % 180.0
        val best = runs.minByOrNull { axialDistance(runMid(it), baseAngleDeg) } ?: return null
        // Normalizes into [0, 360), so -30 becomes 330.
        val baseMod = ((baseAngleDeg % 360.0) + 360.0) % 360.0
        // Both half-turns are tried; with a midpoint of 20 and a base of 190, 200 wins.
        val candidates = listOf(runMid(best), runMid(best) + 180.0)
        return candidates.minByOrNull { circularDistance(it, baseMod) }?.let(FieldFrame::toDegrees)
    }

    private fun searchOffsetProposal(
        points: List<ComparisonPoint>,
        starRa: Double,
        starDec: Double,
        baseAngleDeg: Double,
        fieldBounds: Bounds,
    ): ComparisonProposal? {
        val steps = 5 // offsets in 5% steps of the frame, up to 25% each way
        val halfFrame = scaleFrame(fieldBounds, 0.5)
        val safeIter = listOf(ComparisonPoint(starRa, starDec))
        var bestHit: Triple<ComparisonProposal, Double, Double>? = null // proposal, dist, axial

        // 36 angles in 5° steps, each turned to the half-turn nearest the current rotation.
        for (angleStep in 0 until 36) {
            val testAngleDeg = angleStep * 5.0
            val baseMod = ((baseAngleDeg % 360.0) + 360.0) % 360.0
            val testMod = listOf(testAngleDeg, testAngleDeg + 180.0).minBy { circularDistance(it, baseMod) }
            val rotRad = FieldFrame.toRadians(testMod)

            // An 11×11 grid of offsets, -25% to +25% of the unscaled frame each way.
            for (xi in -steps..steps) for (yi in -steps..steps) {
                val dxPx = xi * 0.05 * fieldBounds.widthPx
                val dyPx = yi * 0.05 * fieldBounds.heightPx
                val pt = FieldFrame.offsetPoint(starRa, starDec, dxPx, dyPx, rotRad, fieldBounds.sizeArcsec)
                if (!pt.raDeg.isFinite() || !pt.decDeg.isFinite()) continue

                // the selected star must lie inside the half-size frame.
                if (countMatches(safeIter, pt.raDeg, pt.decDeg, testMod, halfFrame) != 1) continue

                val tied = countMatches(points, pt.raDeg, pt.decDeg, testMod, fieldBounds)
                if (tied < 3) continue

                // Distance in grid steps, so xi=3, yi=4 gives 5.
                val dist = kotlin.math.hypot(xi.toDouble(), yi.toDouble())
                val axial = axialDistance(testMod, baseAngleDeg)
                val cur = bestHit
                if (cur != null) {
                    // Higher count wins; on equal count the smaller grid distance wins, then the
                    // smaller axial distance; 1e-9 absorbs rounding, and exact ties keep the first
                    // hit.
                    if (tied < cur.first.inField) continue
                    if (tied == cur.first.inField) {
                        if (dist > cur.second + 1e-9) continue
                        if (kotlin.math.abs(dist - cur.second) <= 1e-9 && axial >= cur.third) continue
                    }
                }
                bestHit =
                    Triple(
                        ComparisonProposal(
                            kind = "offset",
                            positionAngleDeg = FieldFrame.toDegrees(testMod),
                            center = pt,
                            inField = tied,
                            atHostRotation = 0,
                        ),
                        dist,
                        axial,
                    )
            }
        }
        return bestHit?.first
    }

    /* ---------------------------- geometry helpers ---------------------------- */

    private fun projectToPixels(
        corners: List<SkyPosition>,
        refRa: Double,
        refDec: Double,
    ): List<Pair<Double, Double>>? {
        val out = mutableListOf<Pair<Double, Double>>()
        for (c in corners) out += gnomonicProject(c.raDeg, c.decDeg, refRa, refDec) ?: return null
        return out
    }

    /** Point-in-convex-polygon test by cross-product signs; a point on an edge counts as inside. */
    private fun containsPoint(
        ring: List<Pair<Double, Double>>,
        point: Pair<Double, Double>,
    ): Boolean {
        // Either winding works: the first non-zero cross sets the side, and zero crosses (point on
        // an edge line) are skipped; if all are zero the point counts as inside.
        var sign = 0
        for (i in ring.indices) {
            val (x1, y1) = ring[i]
            val (x2, y2) = ring[(i + 1) % ring.size]
            val cross = (x2 - x1) * (point.second - y1) - (y2 - y1) * (point.first - x1)
            val s = if (cross > 0) 1 else if (cross < 0) -1 else 0
            if (s == 0) continue
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true // every non-zero cross on the same side, or on an edge
    }

    private fun axialDistance(
        a: Double,
        b: Double,
    ): Double {
        // Angle between two axes, in [0, 90]; 10 and 175 give 15.
        val d = abs(((a - b) % 180.0 + 180.0) % 180.0)
        return minOf(d, 180.0 - d)
    }

    private fun circularDistance(
        a: Double,
        b: Double,
    ): Double {
        // Angle on the full circle, in [0, 180]; 10 and 350 give 20.
        val d = abs(((a - b) % 360.0 + 360.0) % 360.0)
        return minOf(d, 360.0 - d)
    }
}
