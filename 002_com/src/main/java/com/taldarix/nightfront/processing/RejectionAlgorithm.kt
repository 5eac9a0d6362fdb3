package com.taldarix.nightfront.processing

/**
 * Integration pixel-rejection algorithm - the ImageIntegration setting that
 * decides how pixels are rejected from the stack. [pjsrName] is the PJSR
 * value for the setting; null means leave it at PixInsight's default, which is
 * what [AUTO] maps to. [id] is the stable settings token.
 */
enum class RejectionAlgorithm(val id: String, val label: String, val pjsrName: String?) {
    /** Automatic - no explicit PJSR value. */
    AUTO("auto", "Auto", null),
    PERCENTILE_CLIP("percentile", "Percentile clipping", "PercentileClip"),
    SIGMA_CLIP("sigma", "Sigma clipping", "SigmaClip"),
    WINSORIZED_SIGMA_CLIP("winsorized", "Winsorized sigma clipping", "WinsorizedSigmaClip"),
    AVERAGED_SIGMA_CLIP("averaged-sigma", "Averaged sigma clipping", "AveragedSigmaClip"),
    LINEAR_FIT("linear-fit", "Linear fit clipping", "LinearFit"),
    ESD("esd", "Generalized ESD", "Rejection_ESD"),
    RCR("rcr", "Robust Chauvenet (RCR)", "Rejection_RCR");

    /**
     * A changed id makes previously stored tokens resolve to AUTO instead of failing.
     */
    companion object {
        /** The algorithm for [id]; anything unknown is [AUTO]. */
        fun fromId(id: String?): RejectionAlgorithm = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
