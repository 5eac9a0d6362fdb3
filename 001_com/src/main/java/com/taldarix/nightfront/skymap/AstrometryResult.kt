package com.taldarix.nightfront.skymap

/**
 * What an astrometry.net solve attempt resolved to.
 */
sealed interface AstrometryResult {
    /**
     * Solved. [wcs] is the fitted TAN solution; [sipPresent] tells whether SIP
     * data was present.
     */
    data class Solved(
        val wcs: TanWcs,
        val sipPresent: Boolean,
        val submissionId: Long,
        val jobId: Long,
    ) : AstrometryResult {
        /**
         * No solverVersion is passed here, and submissionId and jobId are not carried into the
         * Placement.
         */
        fun toPlacement(entryId: String): Placement = Placement(
            wcs = wcs,
            solverName = "astrometry-net",
            solverKind = "astrometry.net",
            entryId = entryId,
            // Only emit it when SIP was actually present for this solution.
            sipPresent = sipPresent.takeIf { sipPresent },
        )
    }

    /** No usable solution, or the transaction failed for the given [reason]. */
    data class Failed(
        val reason: SolveErrorKind,
        val detail: String,
    ) : AstrometryResult

    /**
     * No API key on file.
     */
    data class NoApiKey(
        val detail: String,
    ) : AstrometryResult
}
