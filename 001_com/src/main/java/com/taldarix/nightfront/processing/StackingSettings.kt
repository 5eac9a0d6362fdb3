/*
 * Holds the serializable stacking options, storing each mode choice as a string id that a matching
 * computed property turns into its enum through fromId. The helper functions derive per-run values
 * from these fields: how many frames to use as a reference, how many frames to keep, which
 * rejection method applies, and clamped drizzle values. Callers pass the run's frame count to the
 * count-based helpers.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Mode choices are kept as string ids, not enums, so the serialized form holds only their id text.
 */
@Serializable
data class StackingSettings(
    // --- Alignment ---
    val framing: String = FramingMode.REFERENCE.id,
    val interpolation: String = InterpolationMode.AUTO.id,
    val starMatching: String = StarMatchingMode.POLYGONS.id,
    val polygonSides: Int = 5,
    val transformation: String = TransformModel.HOMOGRAPHY.id,
    val rigidTransformations: Boolean = false,
    val frameSelectionEnabled: Boolean = false,
    val frameSelectionMode: String = FrameSelectionMode.MANUAL.id,
    val frameSelectionLimits: List<FrameSelectionLimit> = emptyList(),
    val correctDistortion: Boolean = false,
    val distortionModel: String = DistortionModel.THIN_PLATE_SPLINE.id,
    val minStarPairs: Int? = null,
    val normalizeFrames: Boolean = true,
    // --- Local background normalization ---
    val backgroundExtractionDegree: Int = 1,
    val localNormalizationScale: Int? = null,
    val lnReferenceMethod: String = LnReferenceMethod.INTEGRATION_BEST_FRAMES.id,
    val lnReferenceMaxFrames: Int = 1024,
    // --- Integration ---
    // `rejection=AUTO` is resolved per run from the frame count, see effectiveRejection.
    val rejection: String = RejectionMethod.AUTO.id,
    val percentileLow: Double = 0.2,
    val percentileHigh: Double = 0.1,
    val sigmaLow: Double = 4.0,
    val sigmaHigh: Double = 3.0,
    val winsorizationCutoff: Double = 5.0,
    val linearFitLow: Double = 5.0,
    val linearFitHigh: Double = 4.0,
    val esdOutliers: Double = 0.3,
    val esdSignificance: Double = 0.05,
    val esdLowRelaxation: Double = 1.0,
    val largeScaleClipLow: Boolean = false,
    val largeScaleClipLowLayers: Int = 2,
    val largeScaleClipLowGrowth: Int = 2,
    val largeScaleClipHigh: Boolean = false,
    val largeScaleClipHighLayers: Int = 2,
    val largeScaleClipHighGrowth: Int = 2,
    val weighting: String = WeightMode.PSF_SIGNAL.id,
    val keepBestPercent: Int = 100,
    val fastIntegration: Boolean = false,
    // --- Drizzle ---
    val drizzle: Boolean = false,
    val drizzleScale: Double = 2.0,
    val drizzlePixfrac: Double = 0.9,
    val drizzleKernel: String = DrizzleKernel.SQUARE.id,
    val drizzleFastMode: Boolean = true,
    // --- Output ---
    val autocrop: Boolean = false,
    val keepIntermediates: Boolean = false,
    val plateSolve: Boolean = false,
    val nameMastersWithDateAndIntegration: Boolean = false,
) {
    // Each getter decodes its id again on every access and caches nothing, so a copy() with a new
    // id is seen at once.
    val framingMode: FramingMode get() = FramingMode.fromId(framing)
    val interpolationMode: InterpolationMode get() = InterpolationMode.fromId(interpolation)
    val distortionModelKind: DistortionModel get() = DistortionModel.fromId(distortionModel)
    val rejectionMethod: RejectionMethod get() = RejectionMethod.fromId(rejection)
    val weightingMode: WeightMode get() = WeightMode.fromId(weighting)
    val starMatchingMode: StarMatchingMode get() = StarMatchingMode.fromId(starMatching)
    val transformationMode: TransformModel get() = TransformModel.fromId(transformation)
    val lnReferenceMode: LnReferenceMethod get() = LnReferenceMethod.fromId(lnReferenceMethod)
    val drizzleKernelMode: DrizzleKernel get() = DrizzleKernel.fromId(drizzleKernel)

    // In best-frames mode: a third of the frames, at least 3 and capped by lnReferenceMaxFrames;
    // otherwise a single reference frame.
    fun bestFrameCount(frameCount: Int): Int = if (frameCount < 3 || lnReferenceMode != LnReferenceMethod.INTEGRATION_BEST_FRAMES) {
        // Fewer than three frames, or any other reference method, gives exactly one frame, e.g. 2
        // frames gives 1.
        1
    } else {
        // Worked numbers: 30 frames gives 10, 9 or 10 frames give 3, and 4000 frames gives 1333,
        // which the default cap cuts to 1024.
        maxOf(3, minOf(lnReferenceMaxFrames, frameCount / 3))
    }

    // Keeps `keepBestPercent` of the frames, at least 2 and never more than available.
    fun keepBestCount(frameCount: Int): Int {
        // With 0, 1 or 2 frames the count comes back unchanged, so the minimum of 2 applies only
        // above that.
        if (frameCount <= 2) return frameCount
        // Out-of-range settings are pulled in, so 0 acts as 1 and 150 acts as 100.
        val percent = keepBestPercent.coerceIn(1, 100)
        // Integer division truncates: 7 frames at 50% gives 3, and 10 frames at 10% gives 1, which
        // is raised to 2.
        return (frameCount * percent / 100).coerceIn(2, frameCount)
    }

    // An explicit method wins; AUTO is resolved from the frame count.
    fun effectiveRejection(frameCount: Int): RejectionMethod {
        // takeIf yields null for AUTO, which sends control to the elvis fallback.
        val explicit = rejectionMethod.takeIf { it != RejectionMethod.AUTO }
        // Passes the frame count and false to FlatIntegrationSettings.autoMethod.
        return explicit ?: FlatIntegrationSettings.autoMethod(frameCount, false)
    }

    // Non-finite scales fall back to 1.0.
    fun effectiveDrizzleScale(): Double = if (!drizzle) {
        // With drizzle off, the scale is 1.0 whatever drizzleScale holds.
        1.0
    } else if (!drizzleScale.isFinite()) {
        1.0
    } else {
        // Worked numbers: 4.5 becomes 3.0 and 0.5 becomes 1.0.
        drizzleScale.coerceIn(1.0, 3.0)
    }

    // Unlike the scale, this ignores the drizzle flag; a non-finite, zero or negative pixfrac
    // gives 1.0.
    fun effectiveDrizzlePixfrac(): Double = if (!drizzlePixfrac.isFinite() || drizzlePixfrac <= 0.0) {
        1.0
    } else {
        // Only the upper bound is needed here, so 1.4 becomes 1.0 and 0.9 is kept.
        drizzlePixfrac.coerceAtMost(1.0)
    }

    // True only when normalization is requested and fast integration is off.
    fun needsNormalizedIntegration(): Boolean = normalizeFrames && !fastIntegration

    companion object {
        /**
         * A shared instance holding every constructor default; use copy() to vary fields.
         */
        val Default = StackingSettings()
    }
}
