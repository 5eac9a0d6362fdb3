package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.DragPreview
import com.taldarix.nightfront.astro.FitResult
import com.taldarix.nightfront.astro.LayoutResult
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.fitMosaic
import com.taldarix.nightfront.astro.Projection
import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * Fits mosaic grids and decides their orientation.
 */
object MosaicGrid {

    @Serializable
    data class Panel(
        val ordinal: Int,
        val column: Int,
        val row: Int,
        val raDeg: Double,
        val decDeg: Double,
        val missing: Boolean,
        val targetName: String?,
        val panelLabel: String?,
        val storedOrdinal: Int?,
        val storedRaDeg: Double?,
        val storedDecDeg: Double?,
        val storedRotationDeg: Double?,
        val residualArcsec: Double?,
    )

    @Serializable
    data class Report(
        val mosaicId: String,
        val mosaicName: String,
        val centerRaDeg: Double,
        val centerDecDeg: Double,
        val positionAngleDeg: Double,
        val latticeAngleDeg: Double,
        val ninaSense: Boolean,
        val layout: String,
        val layoutNote: String?,
        val columns: Int,
        val rows: Int,
        val stepXDeg: Double?,
        val stepYDeg: Double?,
        val projection: String,
        val residualArcsec: Double,
        val panelCount: Int,
        val missingCount: Int,
        val ordinalOrder: String,
        val panels: List<Panel>,
    )

    enum class Orientation { DIRECT, MIRROR }

    /** One fitted hypothesis: an orientation and rotation reading under one projection. */
    class Candidate(
        val orientation: Orientation,
        val angleDeg: Double,
        val projection: Projection,
        val source: FitResult,
    ) {
        /**
         * Only a recovered fit has a grid and only a rejected one has a sample, so at most one of
         * these is non-null.
         */
        val grid: DragPreview?
            get() = (source as? FitResult.Recovered)?.grid

        val sample: LayoutResult?
            get() = (source as? FitResult.Refused)?.failure
    }

    /**
     * The bound sits just above 0.1, so a reading 0.1° off a right angle still counts as near.
     */
    private const val NEAR_RIGHT_ANGLE_FOLD_DEG = 0.100000001
    private const val REENCODED_STEP_RATIO_TOLERANCE = 0.01

    /** The number after the last space of the trimmed text, when it is at least 1. */
    fun parseTrailingNumber(text: String?): Int? =
        text?.trim()?.substringAfterLast(' ')?.toIntOrNull()?.takeIf { it >= 1 }

    /** True when no value is null and no value repeats. */
    fun allPresentAndDistinct(values: List<Int?>): Boolean =
        values.all { it != null } && values.toSet().size == values.size

    /**
     * Rotation is checked only for being finite, not for its range.
     */
    fun isValidCoordinate(ra: Double?, dec: Double?, rotation: Double): Boolean =
        ra != null && dec != null &&
            ra.isFinite() && dec.isFinite() && ra in 0.0..<360.0 && dec in -90.0..90.0 &&
            rotation.isFinite()

    /** Indices of the two angles farthest apart, with their separation. */
    fun maxSeparationPair(angles: List<Double>): Triple<Int, Int, Double> {
        // With fewer than two angles, or all angles equal, the result is (0, 0, 0.0). The strict
        // comparison keeps the first pair on ties.
        var best = Triple(0, 0, 0.0)
        for (i in angles.indices) {
            for (j in i + 1 until angles.size) {
                val separation = Angles.angleDistance(angles[i], angles[j])
                if (separation > best.third) best = Triple(i, j, separation)
            }
        }
        return best
    }

    fun meanAngleDeg(degrees: List<Double>): Double {
        // Besides the exact return for equal inputs, this skips normalization, so [370.0] stays
        // 370.0. An empty list throws here.
        if (degrees.all { it == degrees[0] }) return degrees[0] // all-equal inputs are returned unchanged
        val sumSin = degrees.sumOf { sin(Math.toRadians(it)) }
        val sumCos = degrees.sumOf { cos(Math.toRadians(it)) }
        return normalizeDegrees(Math.toDegrees(atan2(sumSin, sumCos)))
    }

    /** Fits each orientation hypothesis under both projections. The mirrored reading is
     *  `360 - rotation`; when it equals the reading itself only the direct hypothesis is fitted. */
    fun enumerateCandidates(samples: List<SkyPoint>, rotationDeg: Double): List<Candidate> {
        val mirror = normalizeDegrees(360.0 - rotationDeg)
        // Equality holds only for readings of 0 and 180. An unnormalized reading such as 360 gets
        // a mirror of 0 and is fitted under both hypotheses.
        val hypotheses = if (mirror == rotationDeg) {
            listOf(Orientation.DIRECT to rotationDeg)
        } else {
            listOf(Orientation.DIRECT to rotationDeg, Orientation.MIRROR to mirror)
        }
        return buildList {
            // The loop order (stereographic before gnomonic, direct before mirror) decides ties,
            // since minScoreCandidate keeps the earliest near-equal candidate.
            for (projection in listOf(Projection.STEREOGRAPHIC, Projection.GNOMONIC)) {
                for ((orientation, angle) in hypotheses) {
                    add(
                        Candidate(
                            orientation = orientation,
                            angleDeg = angle,
                            projection = projection,
                            source = fitMosaic(samples, angle, projection),
                        ),
                    )
                }
            }
        }
    }

    /** Among the recovered fits, keeps those with the fewest bins and picks the one with
     *  the smallest lattice angle. Null when no fit recovered a grid. */
    fun selectPrimaryCandidate(candidates: List<Candidate>): Candidate? {
        val recovered = candidates.filter { it.grid != null }
        if (recovered.isEmpty()) return null
        val minBins = recovered.minOf { it.grid!!.binCount }
        return recovered.filter { it.grid!!.binCount == minBins }
            .minScoreCandidate { it.grid!!.latticeAngleDeg } // near-equal angles keep enumeration order
    }

    /** The first candidate whose score lies within 0.01 of the lowest; NaN scores count as infinite. */
    fun List<Candidate>.minScoreCandidate(score: (Candidate) -> Double): Candidate {
        // NaN is mapped to infinity first, because minOf would otherwise propagate NaN into best.
        val filled: (Candidate) -> Double = { candidate ->
            score(candidate).takeUnless(Double::isNaN) ?: Double.POSITIVE_INFINITY
        }
        val best = minOf(filled)
        // Only finite scores have a meaningful gap here. When every score is infinite, Inf - Inf
        // is NaN, so nothing passes and the first candidate is returned. The winner is the first
        // in list order within 0.01 of the minimum, not necessarily the minimum itself.
        return firstOrNull { filled(it) - best <= 0.01 } ?: first()
    }

    /** Sensor aspect and field of view used by [decideResult]. */
    data class SensorShape(
        val aspect: Double?,
        val fieldDeg: Pair<Double, Double>?,
    ) {
        companion object {
            private val EMPTY = SensorShape(null, null)

            /** Prefer the aspect of the field dimensions; fall back to the given sensor aspect. */
            fun create(sensorAspect: Double?, fieldDeg: Pair<Double, Double>?): SensorShape {
                // This width/height aspect is a plain side ratio, unlike the arctangent ratio in
                // fieldAspectRatio. Non-positive or non-finite sides fall back to sensorAspect.
                val aspect = fieldDeg?.let { (width, height) ->
                    (width / height)
                        .takeIf { width > 0 && height > 0 && it.isFinite() }
                } ?: sensorAspect
                return SensorShape(aspect, fieldDeg)
            }
        }
    }

    /** Why [decideResult] could not settle the orientation. */
    enum class AmbiguityReason { SENSOR_UNKNOWN, OTHER_CAMERA, OLDER_FIELD_SIZING, FIELD_UNKNOWN }

    /** What decided a [MosaicResult.Legacy] result. */
    enum class DecisionBasis { READING, ASPECT, FIELD }

    /** The orientation decision. [Nina]/[Legacy] carry the winner; [NearRightAngle] carries the
     *  mirror grid for a reading near a right angle; [Ambiguous] carries both grids and the reason. */
    sealed interface MosaicResult {
        data class Nina(val grid: DragPreview) : MosaicResult
        data class Legacy(
            val grid: DragPreview,
            val decidedBy: DecisionBasis = DecisionBasis.READING,
        ) : MosaicResult
        /** Mirror grid plus the smallest finite worst-panel miss among the direct fits, if any. */
        data class NearRightAngle(
            val grid: DragPreview,
            val directMissArcsec: Double?,
        ) : MosaicResult

        data class Ambiguous(
            val grid: DragPreview,
            val mirrorGrid: DragPreview,
            val why: AmbiguityReason,
            val stepRatio: Double?,
            val sensorAspect: Double?,
            val stepDeg: Double? = null,
            val fieldDeg: Pair<Double, Double>? = null,
            /** The field-based sense; set only for [AmbiguityReason.OLDER_FIELD_SIZING]. */
            val olderSizingSense: Orientation? = null,
        ) : MosaicResult
    }

    // ============================= the decision ==================================

    /** Distance of the angle from the nearest multiple of 90°. */
    fun foldTo90(positionAngleDeg: Double): Double {
        // The % operator keeps the sign of the dividend, so negatives are shifted up. For example,
        // -100 gives -10, then 80, and the result is 10. The result lies in [0, 45].
        var a = positionAngleDeg % 90.0
        if (a != 0.0 && sign(a) != sign(90.0)) a += 90.0
        return min(a, 90.0 - a)
    }

    fun isNearRightAngle(positionAngleDeg: Double): Boolean =
        foldTo90(positionAngleDeg) <= NEAR_RIGHT_ANGLE_FOLD_DEG

    /** Classifies the step ratio against the sensor aspect: a near-square sensor needs a close
     *  match, otherwise the side of the aspect on which the ratio falls decides. */
    fun classifyRatio(stepRatio: Double, sensorAspect: Double): Orientation? {
        // The band is -ln(0.99), about 0.01005, which is slightly wider than the ln(1.01), about
        // 0.00995, used by isLogRatioClose.
        val overlap = -ln(1.0 - REENCODED_STEP_RATIO_TOLERANCE)
        val aspectLog = ln(sensorAspect)
        // A sensor within ln(1/0.99) of square cannot tell the sides apart, so a ratio counts only
        // when it lies within ln(1.01) of the aspect or of its inverse.
        if (abs(aspectLog) <= overlap) {
            return when {
                isLogRatioClose(stepRatio, sensorAspect) -> Orientation.DIRECT
                isLogRatioClose(stepRatio, 1.0 / sensorAspect) -> Orientation.MIRROR
                else -> null
            }
        }
        val stepLog = ln(stepRatio)
        // The side test picks direct when the ratio is at least as elongated as the sensor in the
        // same sense. For aspect 1.5 that means DIRECT for ratios at or above 1.485, MIRROR at or
        // below about 0.673, and null in between. Direct is tested first.
        val side = if (aspectLog > 0.0) 1.0 else -1.0
        return when {
            side * (stepLog - aspectLog) >= -overlap -> Orientation.DIRECT
            side * (-stepLog - aspectLog) >= -overlap -> Orientation.MIRROR
            else -> null
        }
    }

    private fun isLogRatioClose(value: Double, target: Double): Boolean =
        abs(ln(value / target)) <= ln(1.0 + REENCODED_STEP_RATIO_TOLERANCE)

    /** Aspect of a field of view as the ratio of the arctangents of its half-sides in radians;
     *  null unless both sides are positive and finite. */
    fun fieldAspectRatio(fieldDeg: Pair<Double, Double>?): Double? {
        val (raDeg, decDeg) = fieldDeg ?: return null
        if (raDeg <= 0.0 || decDeg <= 0.0 || !raDeg.isFinite() || !decDeg.isFinite()) return null
        // The result is close to, but not exactly, the ratio of the sides. A field of (2°, 1°)
        // gives about 1.9998.
        return atan(Math.toRadians(raDeg) / 2.0) / atan(Math.toRadians(decDeg) / 2.0)
    }

    /** Classifies the step ratio against the field aspect, only when the field aspect itself
     *  does not classify against the sensor aspect. */
    fun classifyByField(
        stepRatio: Double,
        fieldDeg: Pair<Double, Double>?,
        sensorAspect: Double,
    ): Orientation? {
        val fieldAspect = fieldAspectRatio(fieldDeg) ?: return null
        // The field aspect is used only when it does not itself classify against the sensor
        // aspect.
        if (classifyRatio(fieldAspect, sensorAspect) != null) return null
        return if (isLogRatioClose(stepRatio, fieldAspect)) Orientation.DIRECT
        else if (isLogRatioClose(stepRatio, 1.0 / fieldAspect)) Orientation.MIRROR else null
    }

    /** Ratio of two positive integers, else null. */
    fun integerRatio(cDb: Int?, rDb: Int?): Double? =
        if (cDb != null && rDb != null && cDb > 0 && rDb > 0) cDb.toDouble() / rDb else null

    /** Wraps an angle into [0, 360). */
    fun normalizeDegrees(degrees: Double): Double {
        var a = degrees % 360.0
        if (a != 0.0 && sign(a) != sign(360.0)) a += 360.0
        // The negated comparison folds a tiny negative that rounds up to 360.0 back to 0, e.g.
        // -1e-14 + 360 gives 360.0. Negative zero also comes back as 0.0, and NaN comes back as
        // NaN.
        return if (a != 0.0 && !(a >= 360.0)) a else 0.0
    }

    /** Chooses the orientation from the output of [enumerateCandidates]; null when no fit
     *  recovered a grid. */
    fun decideResult(
        rotationDeg: Double,
        candidates: List<Candidate>,
        shape: SensorShape,
    ): MosaicResult? {
        // The group must be non-empty and contain only recovered candidates.
        fun bestGridOf(group: List<Candidate>): DragPreview =
            group.minScoreCandidate { it.grid!!.latticeAngleDeg }.grid!!

        // Returning here also guards the minOf below, which throws on an empty list.
        val best = selectPrimaryCandidate(candidates) ?: return null

        val recovered = candidates.filter { it.grid != null }
        val minBins = recovered.minOf { it.grid!!.binCount }
        val minimal = recovered.filter { it.grid!!.binCount == minBins }
        val direct = minimal.filter { it.orientation == Orientation.DIRECT }
        val mirror = minimal.filter { it.orientation == Orientation.MIRROR }
        val folded = foldTo90(rotationDeg)
        // Near a right angle a direct fit wins; otherwise the mirror grid is reported
        // with the smallest worst-panel miss of the direct fits.
        if (isNearRightAngle(rotationDeg)) {
            if (direct.isNotEmpty()) return MosaicResult.Nina(bestGridOf(direct))
            // The miss is gathered from every direct candidate, including rejected fits, using the
            // residual of each off-grid layout's worst panel.
            val miss = candidates.filter { it.orientation == Orientation.DIRECT }
                .mapNotNull { (it.sample as? LayoutResult.OffGrid)?.let { weak ->
                    weak.grid.residualsByPanel[weak.worstPanel].toDouble()
                } }
                .filter(Double::isFinite)
                .minOrNull()
            // Mirror is non-empty here: minimal has at least one entry because best exists, and
            // direct is empty.
            return MosaicResult.NearRightAngle(bestGridOf(mirror), miss)
        }

        // A direct grid of a single bin wins outright.
        if (direct.isNotEmpty()) {
            val directGrid = bestGridOf(direct)
            if (directGrid.columns == 1 && directGrid.rows == 1) return MosaicResult.Nina(directGrid)
        }

        // Both orientations fit and the reading is near 45°: decide by the step ratio.
        if (direct.isNotEmpty() && mirror.isNotEmpty() && abs(folded - 45.0) < 22.5) {
            val directGrid = bestGridOf(direct)
            val mirrorGrid = bestGridOf(mirror)
            val directStepX = directGrid.stepXDeg
            val directStepY = directGrid.stepYDeg
            if (directStepX != null && directStepY != null) {
                val stepRatio = directStepX / directStepY
                val sensorAspect = shape.aspect
                // Without a usable aspect, no ratio test is attempted.
                if (sensorAspect == null || !sensorAspect.isFinite() || sensorAspect <= 0.0) {
                    return MosaicResult.Ambiguous(
                        directGrid, mirrorGrid, AmbiguityReason.SENSOR_UNKNOWN,
                        stepRatio = stepRatio, sensorAspect = null,
                    )
                }
                return when (val ratioSense = classifyRatio(stepRatio, sensorAspect)) {
                    Orientation.DIRECT -> MosaicResult.Nina(directGrid)
                    Orientation.MIRROR -> MosaicResult.Legacy(mirrorGrid, DecisionBasis.ASPECT)
                    null -> {
                        val fieldSense = classifyByField(stepRatio, shape.fieldDeg, sensorAspect)
                        if (fieldSense == null) {
                            MosaicResult.Ambiguous(
                                directGrid, mirrorGrid, AmbiguityReason.OTHER_CAMERA,
                                stepRatio = stepRatio, sensorAspect = sensorAspect,
                            )
                        } else {
                            MosaicResult.Ambiguous(
                                directGrid, mirrorGrid, AmbiguityReason.OLDER_FIELD_SIZING,
                                stepRatio = stepRatio, sensorAspect = sensorAspect,
                                olderSizingSense = fieldSense,
                            )
                        }
                    }
                }
            }
            // This is reached only when the direct grid lacks one of its steps.
            return fallbackResult(directGrid, mirrorGrid, shape)
        }

        // Otherwise the primary candidate's orientation decides.
        return when (best.orientation) {
            Orientation.DIRECT -> MosaicResult.Nina(best.grid!!)
            Orientation.MIRROR -> MosaicResult.Legacy(best.grid!!)
        }
    }

    private fun fallbackResult(
        directGrid: DragPreview,
        mirrorGrid: DragPreview,
        shape: SensorShape,
    ): MosaicResult {
        // True when this step is at most 1% larger than the given field side.
        fun Double.withinOnePercent(fieldSideDeg: Double): Boolean = this <= fieldSideDeg * 1.01

        // Compare the direct grid's known step against the field side it runs along.
        val directPhysical = directGrid.stepXDeg != null
        // The X step is preferred. directPhysical records which step was taken, so X is compared
        // with the first field side and Y with the second.
        val stepDeg = directGrid.stepXDeg ?: (directGrid.stepYDeg
            ?: return MosaicResult.Ambiguous(directGrid, mirrorGrid, AmbiguityReason.FIELD_UNKNOWN,
                stepRatio = null, sensorAspect = shape.aspect))

        val fieldDeg = shape.fieldDeg
            ?: return MosaicResult.Ambiguous(directGrid, mirrorGrid, AmbiguityReason.FIELD_UNKNOWN,
                stepRatio = null, sensorAspect = shape.aspect, stepDeg = stepDeg)
        val directFov = if (directPhysical) fieldDeg.first else fieldDeg.second
        val mirrorFov = if (directPhysical) fieldDeg.second else fieldDeg.first
        return when {
            // Only an upper bound is checked, and the direct side is tried first. With a field of
            // (1.0, 0.7), a stepX of 0.65 already picks the direct grid.
            stepDeg.withinOnePercent(directFov) -> MosaicResult.Nina(directGrid)
            stepDeg.withinOnePercent(mirrorFov) ->
                MosaicResult.Legacy(mirrorGrid, decidedBy = DecisionBasis.FIELD)
            else -> MosaicResult.Ambiguous(directGrid, mirrorGrid, AmbiguityReason.OTHER_CAMERA,
                stepRatio = null, sensorAspect = shape.aspect, stepDeg = stepDeg, fieldDeg = fieldDeg)
        }
    }

}
