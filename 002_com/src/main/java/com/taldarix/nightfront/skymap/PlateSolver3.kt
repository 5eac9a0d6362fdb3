/*
 * Matches an image raster to the sky near an expected pose. Each of four quarter-turn rotations of
 * the seed frame becomes a tangent-plane wcs, and detected stars are aligned against catalog stars
 * projected through it. If that yields no accepted, consistent solution, a survey image is
 * rendered per rotation and aligned coarse-to-fine through image pyramids. A winning pixel
 * transform is folded back into the wcs by applyTransform and refit, and the result must pass
 * isConsistent against the rotated seed before it is returned as Snapped. isCancelled is polled
 * between stages, so cancellation is noticed only at those points.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// a solved frame must sit within this many degrees of position angle of the frame it was seeded from
private const val ROTATION_TOL_DEG = 3.0

// below this many detected stars the star fit is not tried and only the survey image can decide
private const val MIN_STARS_FOR_STRIP = 300

/**
 * Solves a frame against catalog stars first and, failing that, against a rendered survey image.
 * Every seed frame is tried at four quarter turns.
 */
internal object PlateSolver3 {

    /**
     * Quarter turns in degrees added to the seed's position angle.
     */
    private val ROTATIONS = listOf(0, 90, 180, 270)

    /** at least half of the detected stars must be matched */
    fun isStarMatchAccepted(matched: Int, total: Int): Boolean =
        total > 0 && matched >= 0 && matched >= 0.5 * total

    /**
     * Accepts a finite survey score from 0.1 to 1, with a tiny allowance above 1 for rounding.
     */
    fun isSurveyScoreAccepted(score: Double): Boolean =
        score.isFinite() && score >= 0.1 && score <= 1.000000001

    /** whether the solved frame agrees with the expected one in parity, position, rotation and scale */
    fun isConsistent(expected: PlacementPose, solved: PlacementPose): Boolean {
        // A parity difference cannot be removed by rotation or scale, so it fails before any
        // numeric check.
        if (expected.mirrored != solved.mirrored) {
            return false
        }
        // The angular distance is in degrees, so it is multiplied by 3600 into arcseconds to
        // compare with the 180 arcsec limit.
        val offsetArcsec = MapGeometry.angularDistance(expected.raDeg, expected.decDeg, solved.raDeg, solved.decDeg) * 3600.0
        // smallest angle between the two position angles, in [0, 180]
        val rotationDiff = abs(((solved.paDeg - expected.paDeg).mod(360.0) + 180.0).mod(360.0) - 180.0)
        // Relative scale error; e.g. 1.05 against 1.00 arcsec/px gives 0.05, which is over the
        // 0.045 limit.
        val scaleDiff = abs(solved.scaleArcsecPerPx / expected.scaleArcsecPerPx - 1.0)
        // A NaN in any measure fails the isFinite checks. As a rotation example, solved pa 1
        // against expected 359 gives (2 + 180) mod 360 - 180 = 2, which is within tolerance.
        return offsetArcsec.isFinite() && rotationDiff.isFinite() && scaleDiff.isFinite() &&
            offsetArcsec <= 180.0 && rotationDiff <= ROTATION_TOL_DEG && scaleDiff <= 0.045
    }

    /**
     * mod wraps the sum into [0, 360), so adding 270 to 100 gives 10.
     */
    fun rotated(frame: PlacementPose, deg: Int): PlacementPose =
        frame.copy(paDeg = (frame.paDeg + deg).mod(360.0))

    /** the wcs moved by a pixel transform; null if the transform is degenerate or the result invalid */
    fun applyTransform(wcs: TanWcs, transform: Similarity): TanWcs? {
        // crpix is one-based while the transform works in zero-based pixels, so one is subtracted
        // here and added back when the new crpix is stored.
        val centerX = wcs.crpix1 - 1.0
        val centerY = wcs.crpix2 - 1.0
        val local = transform.recenter(centerX, centerY)
        // a² + b² is the squared scale of the transform; if it is zero or not finite the transform
        // cannot be inverted and null is returned.
        val norm = local.a * local.a + local.b * local.b
        if (norm > 0.0 && norm.isFinite()) {
            // inverse of the transform's rotation and scale
            val inv11 = local.a / norm
            val inv12 = local.b / norm
            val inv21 = -local.b / norm
            val inv22 = local.a / norm
            // The CD matrix is multiplied on the right by the inverse rotation-scale; e.g. a = 2,
            // b = 0 gives an inverse of 0.5 times identity and halves every CD entry.
            val cd11 = wcs.cd11 * inv11 + wcs.cd12 * inv21
            val cd12 = wcs.cd11 * inv12 + wcs.cd12 * inv22
            val cd21 = wcs.cd21 * inv11 + wcs.cd22 * inv21
            val cd22 = wcs.cd21 * inv12 + wcs.cd22 * inv22
            // The new reference pixel is the old centre moved by the recentered translation.
            val crpix1 = centerX + local.tx + 1.0
            val crpix2 = centerY + local.ty + 1.0
            // Any rejection reason discards the result; the reason text itself is not used.
            TanWcs.rejectionReason(wcs.crval1, wcs.crval2, crpix1, crpix2, cd11, cd12, cd21, cd22, wcs.width, wcs.height)?.let {
                return null
            }
            return TanWcs(wcs.crval1, wcs.crval2, crpix1, crpix2, cd11, cd12, cd21, cd22, wcs.width, wcs.height)
        }
        return null
    }

    /**
     * Projects catalog unit vectors (x, y, z triples) through the wcs; returns zero-based pixel
     * positions that land on the image or within marginPx of it.
     */
    fun projectCatalog(unitVectors: DoubleArray, wcs: TanWcs, marginPx: Double): List<DoubleArray> {
        // Builds the tangent point as a unit vector plus the local east and north unit vectors
        // there.
        val ra0 = Math.toRadians(wcs.crval1)
        val dec0 = Math.toRadians(wcs.crval2)
        val center = doubleArrayOf(cos(dec0) * cos(ra0), cos(dec0) * sin(ra0), sin(dec0))
        val east = doubleArrayOf(-sin(ra0), cos(ra0), 0.0)
        val north = doubleArrayOf(-sin(dec0) * cos(ra0), -sin(dec0) * sin(ra0), cos(dec0))
        val det = wcs.determinant
        val points = ArrayList<DoubleArray>()
        for (i in 0 until unitVectors.size / 3) {
            val x = unitVectors[3 * i]
            val y = unitVectors[3 * i + 1]
            val z = unitVectors[3 * i + 2]
            val dot = x * center[0] + y * center[1] + z * center[2]
            // dot is the cosine of a star's distance from the tangent point, so only stars within
            // 60 degrees are projected; this also keeps the division by dot well away from zero.
            if (dot > 0.5) {
                // gnomonic projection onto the tangent plane
                val xi = Math.toDegrees((x * east[0] + y * east[1] + z * east[2]) / dot)
                val eta = Math.toDegrees((x * north[0] + y * north[1] + z * north[2]) / dot)
                // Inverts the CD matrix through its adjugate over the determinant to turn xi, eta
                // degrees back into pixel offsets, then subtracts one for zero-based output.
                val px = wcs.crpix1 + (wcs.cd22 * xi - wcs.cd12 * eta) / det - 1.0
                val py = wcs.crpix2 + (-wcs.cd21 * xi + wcs.cd11 * eta) / det - 1.0
                if (px >= -marginPx && px <= wcs.width - 1 + marginPx && py >= -marginPx && py <= wcs.height - 1 + marginPx) {
                    points.add(doubleArrayOf(px, py))
                }
            }
        }
        return points
    }

    fun solve(
        raster: SnapImage,
        frame: PlacementPose,
        width: Int,
        height: Int,
        catalogVectors: DoubleArray?,
        survey: FloatFunction3?,
        retryable: Boolean,
        retryableWithoutStars: Boolean,
        context: TilesNotLoaded?,
        isCancelled: () -> Boolean,
    ): SnapOutcome {
        // A rotation whose wcs cannot be built ends the whole solve with NoMatch, because return
        // inside the inline map lambda leaves solve itself.
        val candidates = ROTATIONS.map { rotation ->
            val rotatedFrame = rotated(frame, rotation)
            val wcs = rotatedFrame.toTanWcs(width, height)?.rescaled(raster.width, raster.height)
                ?: return SnapOutcome.NoMatch(0, null, null, survey == null, retryable, context)
            Triple(rotation, rotatedFrame, wcs)
        }
        // Arcsec per pixel at raster resolution, taken from the unrotated candidate; angular
        // tolerances below are divided by it, e.g. at 2 arcsec/px the 216 arcsec catalog margin
        // becomes 108 px.
        val pixelScale = candidates.first().third.scaleArcsecPerPx
        if (isCancelled()) {
            return SnapOutcome.Cancelled
        }
        val stars = StarAligner.findStars(raster, 1000)
        val centerX = (raster.width - 1) / 2.0
        val centerY = (raster.height - 1) / 2.0
        var bestStarScore: Double? = null
        // The star fit needs at least MIN_STARS_FOR_STRIP detections and at least four catalog
        // stars (12 values).
        val starFitPossible = stars.size >= MIN_STARS_FOR_STRIP && catalogVectors != null && catalogVectors.size >= 12
        if (starFitPossible) {
            val detected = stars.map { doubleArrayOf(it.x, it.y) }
            var best: SnapOutcome.Snapped? = null
            for ((rotation, rotatedFrame, wcs) in candidates) {
                if (isCancelled()) {
                    return SnapOutcome.Cancelled
                }
                val projected = projectCatalog(catalogVectors!!, wcs, 216.0 / pixelScale)
                val match = StarAligner.alignFrames(detected, projected, centerX, centerY, 2.6, 0.2, 0.036, 0.005, 180.0 / pixelScale)
                    ?: continue
                // Fraction of detections matched, e.g. 450 of 600 gives 0.75; the best fraction is
                // kept for the NoMatch report even if no rotation is accepted.
                val fraction = match.matchCount.toDouble() / stars.size
                bestStarScore = max(bestStarScore ?: 0.0, fraction)
                if (isStarMatchAccepted(match.matchCount, stars.size)) {
                    val refit = refit(wcs, match.transform, width, height) ?: continue
                    // Among accepted, consistent rotations the highest fraction wins, and a tie
                    // keeps the earlier rotation.
                    if (isConsistent(rotatedFrame, refit.first) && (best == null || fraction > best.score)) {
                        best = SnapOutcome.Snapped(refit.first, refit.second, "stars", fraction, rotation, match.matchCount, stars.size)
                    }
                }
            }
            if (best != null) {
                return best
            }
        }
        // Without a survey the outcome depends on whether the star fit was tried: NoReference if
        // it was not, otherwise NoMatch carrying the best star fraction.
        if (survey == null) {
            return if (!starFitPossible) {
                SnapOutcome.NoReference(retryable || retryableWithoutStars, context)
            } else {
                SnapOutcome.NoMatch(stars.size, bestStarScore, null, true, retryable, context)
            }
        }
        if (isCancelled()) {
            return SnapOutcome.Cancelled
        }
        // Filter parameters are chosen by star count, and the same band-pass is applied to the
        // raster and to every rendered survey image.
        val filterParams = SnapPresets.presetFor(stars.size)
        val references = ImageAligner.pyramid(SnapPresets.bandPass(raster, filterParams)).map { ImageAligner.prepare(it) }
        val topLevel = references.size - 1
        // Coarse search range is 230.4 arcsec expressed in top-level pixels, each level halving
        // resolution; e.g. 2 arcsec/px with topLevel 2 gives ceil(115.2 / 4) = 29, and the range
        // is never below 1.
        val maxShift = max(1, ceil(230.4 / pixelScale / (1 shl topLevel)).toInt())

        class SurveyCandidate(
            val rotation: Int,
            val frame: PlacementPose,
            val wcs: TanWcs,
            val pyramid: List<SnapImage>,
            val coarse: Similarity,
            val coarseScore: Double,
        )

        val surveyCandidates = ArrayList<SurveyCandidate>()
        for ((rotation, rotatedFrame, wcs) in candidates) {
            if (isCancelled()) {
                return SnapOutcome.Cancelled
            }
            val rendered = HealpixTiles.renderImage(survey, wcs)
            // NaN pixels in the render count as uncovered.
            val covered = rendered.pixels.count { !it.isNaN() }
            // skip rotations where the survey covers less than a quarter of the frame
            if (covered >= rendered.pixels.size / 4) {
                val pyramid = ImageAligner.pyramid(SnapPresets.bandPass(rendered, filterParams))
                if (isCancelled()) {
                    return SnapOutcome.Cancelled
                }
                val (coarse, coarseScore) = ImageAligner.coarseAlign(
                    pyramid[topLevel], references[topLevel].image, 2.5, 0.5, 0.035, 0.01, maxShift
                )
                // The coarse transform is stored upsampled to full resolution so each refinement
                // level can downsample it to its own scale.
                surveyCandidates.add(SurveyCandidate(rotation, rotatedFrame, wcs, pyramid, coarse.upsample(topLevel), coarseScore))
            }
        }
        // No rotation had enough coverage, so this falls back exactly as when no survey is given.
        if (surveyCandidates.isEmpty()) {
            return if (!starFitPossible) {
                SnapOutcome.NoReference(retryable || retryableWithoutStars, context)
            } else {
                SnapOutcome.NoMatch(stars.size, bestStarScore, null, true, retryable, context)
            }
        }
        var bestSurveyScore: Double? = null
        // Candidates are refined in descending coarse score with NaN scores last, and the first
        // accepted, consistent one is returned, so a lower-scored rotation is reached only when
        // the better ones fail.
        val ordered = surveyCandidates.sortedByDescending {
            if (it.coarseScore.isFinite()) it.coarseScore else Double.NEGATIVE_INFINITY
        }
        for (candidate in ordered) {
            var transform = candidate.coarse
            var score = Double.NaN
            // refine from the coarsest pyramid level down to full resolution
            for (level in topLevel downTo 0) {
                if (isCancelled()) {
                    return SnapOutcome.Cancelled
                }
                // Search radius is the filter footprint (three sigma2 plus the opening radius) in
                // full-resolution pixels, divided down to this level.
                val radius = (ceil(3 * filterParams.sigma2Px) + filterParams.openRadiusPx) / (1 shl level)
                val (refined, refinedScore) = ImageAligner.refine(
                    candidate.pyramid[level], references[level], transform.downsample(level),
                    if (level == 0) 15 else 30, 0.001, radius
                )
                transform = refined.upsample(level)
                // Only the full-resolution score is left after the loop, and it alone decides
                // acceptance.
                score = refinedScore
            }
            if (score.isFinite()) {
                // Starting from -1.0 means any finite score, even a negative one, is recorded as
                // the best.
                bestSurveyScore = max(bestSurveyScore ?: -1.0, score)
            }
            if (isSurveyScoreAccepted(score)) {
                val refit = refit(candidate.wcs, transform, width, height) ?: continue
                if (isConsistent(candidate.frame, refit.first)) {
                    return SnapOutcome.Snapped(refit.first, refit.second, "survey", score, candidate.rotation)
                }
            }
        }
        // Both searches failed, so the best star fraction and survey score seen are reported.
        return SnapOutcome.NoMatch(stars.size, bestStarScore, bestSurveyScore, false, false)
    }

    /** applies the pixel transform and converts the result back to a frame at the given image size */
    private fun refit(wcs: TanWcs, transform: Similarity, width: Int, height: Int): Pair<PlacementPose, TanWcs>? {
        // Any null step (degenerate transform, rejected wcs, unconvertible pose) returns null, and
        // the caller then skips the candidate with continue.
        val fitted = applyTransform(wcs, transform) ?: return null
        // The fitted wcs is rescaled from raster size to the requested width and height before
        // conversion, and the returned wcs is rebuilt from the pose so both describe the same
        // frame.
        val frame = PlacementPose.fromWcs(fitted.rescaled(width, height)) ?: return null
        val frameWcs = frame.toTanWcs(width, height) ?: return null
        return frame to frameWcs
    }
}
