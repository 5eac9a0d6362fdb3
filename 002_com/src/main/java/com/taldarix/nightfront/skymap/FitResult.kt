package com.taldarix.nightfront.skymap

/**
 * The outcome of fitting a TAN WCS to a hand snap's pins. [Refused] carries the sentence the UI
 * shows instead of a placement.
 */
sealed interface FitResult {
    /**
     * The fit succeeded; pinCount tells how many pins the solution rests on.
     */
    data class Fitted(
        val pose: PlacementPose,
        val wcs: TanWcs,
        val pinCount: Int,
        /** Residual of the pins against the fitted solution, in arcsec; may be null. */
        val residualArcsec: Double?,
    ) : FitResult

    data class Refused(val reason: String) : FitResult
}
