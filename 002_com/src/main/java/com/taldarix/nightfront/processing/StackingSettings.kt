/*
 * Holds every stacking option as a serializable, immutable value, with choice options kept as
 * string ids rather than typed values. Computed getters turn each id into its typed value through
 * that type's lookup function, and pull drizzle and PSF numbers into fixed ranges, with fallbacks
 * for non-finite input. Helper functions turn a total frame count into the number of frames for
 * the local-normalization reference, for keep-best weighting and for choosing the rejection
 * method. Getters run on every read, so nothing derived is cached or needs a call order.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Stacking and integration parameters: registration, distortion correction,
 * normalization, pixel rejection, weighting, integration and drizzle.
 *
 * Choice-type options are stored as string ids and resolved through the
 * matching enum-like type.
 */
@Serializable
data class StackingSettings(
    // ─── Registration · frame matching ──────────────────────────────────────
    val framing: String = RegistrationMode.REFERENCE.id,
    val interpolation: String = InterpolationMethod.AUTO.id,
    val starMatching: String = DescriptorMode.POLYGONS.id,
    val polygonSides: Int = 5,
    val transformation: String = TransformModel.HOMOGRAPHY.id,
    val rigidTransformations: Boolean = false,
    val frameSelectionEnabled: Boolean = false,
    val frameSelectionMode: String = LimitMode.MANUAL.id,
    val frameSelectionLimits: List<FrameSelectionLimit> = emptyList(),

    // ─── Distortion correction ──────────────────────────────────────────────
    val correctDistortion: Boolean = false,
    val distortionModel: String = DdmMethod.THIN_PLATE_SPLINE.id,

    // ─── Registration · star matching ───────────────────────────────────────
    val psfTolerance: Double = 0.5,
    val minStarPairs: Int? = null,

    // ─── Normalization ──────────────────────────────────────────────────────
    val normalizeFrames: Boolean = true,
    val backgroundExtractionDegree: Int = 1,
    val localNormalizationScale: Int? = null,
    val lnReferenceMethod: String = SearchMode.INTEGRATION_BEST_FRAMES.id,
    /** Upper bound for [integrationFrameCount]. */
    val lnReferenceMaxFrames: Int = 1024,

    // ─── Pixel rejection ────────────────────────────────────────────────────
    /** Explicit methods replace Auto. */
    val rejection: String = RejectionAlgorithm.AUTO.id,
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

    // ─── Weighting ──────────────────────────────────────────────────────────
    val weighting: String = WeightingMethod.PSF_SIGNAL.id,
    /** Percentage of frames kept by [keepBestCount], clamped to 1–100. */
    val keepBestPercent: Int = 100,

    // ─── Integration ────────────────────────────────────────────────────────
    val fastIntegration: Boolean = false,

    // ─── Drizzle ────────────────────────────────────────────────────────────
    val drizzle: Boolean = false,
    /** Drizzle output scale, clamped to 1–3 by [effectiveDrizzleScale]. */
    val drizzleScale: Double = 2.0,
    val drizzlePixfrac: Double = 0.9,
    val drizzleKernel: String = ResampleKernel.SQUARE.id,
    val drizzleFastMode: Boolean = true,

    // ─── Utilities ──────────────────────────────────────────────────────────
    val autocrop: Boolean = false,
    val keepIntermediates: Boolean = false,
    val plateSolve: Boolean = false,
    val nameMastersWithDateAndIntegration: Boolean = false,
) {
    // These typed views are recomputed from the stored id on each access, so only the id strings
    // take part in serialization and copy().
    val framingMode: RegistrationMode get() = RegistrationMode.fromId(framing)
    val interpolationMode: InterpolationMethod get() = InterpolationMethod.findById(interpolation)
    val distortionModelType: DdmMethod get() = DdmMethod.fromId(distortionModel)
    val rejectionMethodType: RejectionAlgorithm get() = RejectionAlgorithm.fromId(rejection)
    val weightingMode: WeightingMethod get() = WeightingMethod.fromId(weighting)
    val starMatchingMode: DescriptorMode get() = DescriptorMode.findById(starMatching)
    val transformationMode: TransformModel get() = TransformModel.fromId(transformation)
    val lnReferenceMode: SearchMode get() = SearchMode.fromId(lnReferenceMethod)
    val drizzleKernelType: ResampleKernel get() = ResampleKernel.fromId(drizzleKernel)

    /** 1.0 unless drizzle is enabled with a finite scale. */
    val effectiveDrizzleScale: Double
        get() = if (drizzle && drizzleScale.isFinite()) drizzleScale.coerceIn(1.0, 3.0) else 1.0

    // NaN, infinite, zero or negative pixfrac falls back to 1.0; positive values above 1 are
    // capped, so 0.9 stays 0.9 and 1.5 becomes 1.0. There is no lower bound beyond being positive.
    val effectiveDrizzlePixfrac: Double
        get() = if (drizzlePixfrac.isFinite() && drizzlePixfrac > 0.0) {
            // Only the upper bound is enforced here; a tiny positive value such as 0.01 passes
            // through unchanged.
            drizzlePixfrac.coerceAtMost(1.0)
        } else {
            1.0
        }

    // Non-finite tolerance falls back to 0.5, the field's default; finite values are clamped, so
    // 8.0 becomes 5.0 and 0.02 becomes 0.1.
    val effectivePsfTolerance: Double
        get() = if (psfTolerance.isFinite()) psfTolerance.coerceIn(0.1, 5.0) else 0.5

    /** Normalization is skipped when fast integration is on. */
    fun shouldNormalize(): Boolean = normalizeFrames && !fastIntegration

    /**
     * Frames used for the local normalization reference: a third of the frames,
     * at least 3 and at most [lnReferenceMaxFrames]; 1 otherwise.
     */
    fun integrationFrameCount(totalFrames: Int): Int =
        if (totalFrames >= 3 && lnReferenceMode == SearchMode.INTEGRATION_BEST_FRAMES) {
            // Integer division floors: 10 frames give 3, and 7 frames give 2, which is then raised
            // to 3.
            val bounded = totalFrames / 3
            // The lower bound is applied last, so it wins: with lnReferenceMaxFrames set to 2 and
            // 30 frames, 10 is capped to 2, then raised back to 3.
            bounded.coerceAtMost(lnReferenceMaxFrames).coerceAtLeast(3)
        } else {
            // Fewer than 3 frames, or any reference mode other than the integration-best-frames
            // one, gives a single reference frame.
            1
        }

    // Number of frames kept for keep-best weighting, derived from keepBestPercent.
    fun keepBestCount(totalFrames: Int): Int {
        // With two or fewer frames, every frame is kept and the percentage is ignored; the count
        // is returned unchanged.
        if (totalFrames <= 2) return totalFrames
        // Clamping here means a stored 0 acts as 1 and a stored 150 acts as 100.
        val fraction = keepBestPercent.coerceIn(1, 100)
        // The product floors before clamping, so at least 2 frames are kept: 10 frames at 15%
        // gives 150/100 = 1, raised to 2; 10 frames at 100% gives 10.
        return ((totalFrames * fraction) / 100).coerceIn(2, totalFrames)
    }

    /** Auto resolves from the frame count. */
    fun resolveRejection(frameCount: Int): RejectionAlgorithm =
        rejectionMethodType.takeUnless { it == RejectionAlgorithm.AUTO }
            ?: FlatIntegrationSettings.selectMethod(frameCount, false)

    // DEFAULT can be shared because the data class is immutable; variants are made with copy().
    companion object {
        val DEFAULT = StackingSettings()
    }
}
