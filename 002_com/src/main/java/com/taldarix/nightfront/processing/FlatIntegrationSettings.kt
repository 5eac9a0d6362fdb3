package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The persisted, user-adjustable flat-integration settings.
 *
 * Auto selection picks a method from the frame count: few frames favour
 * percentile clipping, many frames the Linear-Fit algorithm.
 */
@Serializable
data class FlatIntegrationSettings(
    /** Rejection method ([RejectionAlgorithm] id). Defaults to [RejectionAlgorithm.AUTO]. */
    val rejection: String = RejectionAlgorithm.AUTO.id,
    val percentileLow: Double = 0.2,
    val percentileHigh: Double = 0.1,
    val sigmaLow: Double = 4.0,
    val sigmaHigh: Double = 3.0,
    val linearFitLow: Double = 5.0,
    val linearFitHigh: Double = 3.5,
    val esdOutliers: Double = 0.3,
    val esdSignificance: Double = 0.05,
    val rcrLimit: Double = 0.1,
    // Large-scale rejection (dust specks / scratches).
    val largeScaleRejection: Boolean = true,
    val largeScaleLayers: Int = 2,
    val largeScaleGrowth: Int = 2,
) {
    val rejectionMethod: RejectionAlgorithm get() = RejectionAlgorithm.fromId(rejection)

    /** The concrete method that will run for a [count]-frame set. */
    fun resolveMethod(count: Int): RejectionAlgorithm =
        rejectionMethod.takeIf { it != RejectionAlgorithm.AUTO } ?: selectMethod(count, false)

    companion object {
        // One shared instance built from the constructor defaults above.
        val defaults = FlatIntegrationSettings()

        /**
         * Picks a rejection method from the frame count: fewer than 6 frames →
         * percentile clipping; more than 15 → Linear-Fit, unless [forceSigma] is set;
         * otherwise Winsorized Sigma.
         */
        fun selectMethod(count: Int, forceSigma: Boolean): RejectionAlgorithm = when {
            // Zero or negative counts also land here, since any count below 6 picks percentile
            // clipping; 6 through 15 frames fall to Winsorized Sigma.
            count < 6 -> RejectionAlgorithm.PERCENTILE_CLIP
            // Linear-Fit starts at 16 frames. When called from resolveMethod, forceSigma is always
            // false, so Auto never forces sigma there.
            count > 15 && !forceSigma -> RejectionAlgorithm.LINEAR_FIT
            else -> RejectionAlgorithm.WINSORIZED_SIGMA_CLIP
        }
    }
}
