package com.taldarix.nightfront.skymap

/**
 * What PixInsight answered. [NotTried] keeps a meaning of its own rather than counting as a
 * failure.
 */
sealed interface PixInsightResult {
    /**
     * A solution was read. toPlacement passes distortionDropped only when true, so a false flag
     * reaches the placement as null.
     */
    data class Solved(
        val wcs: TanWcs,
        /** true when the solve was blind. */
        val blind: Boolean,
        val solverVersion: String?,
        /** true when the distortion model was dropped from the solution. */
        val distortionDropped: Boolean,
    ) : PixInsightResult {
        /** Builds a placement from this solution; [detail] is passed through to it. */
        fun toPlacement(detail: String?): Placement = Placement(
            wcs,
            "pixinsight", "PixInsight ImageSolver", solverVersion, detail,
            distortionDropped.takeIf { it },
        )
    }

    /** The tool did not take the run. */
    data class NotTried(val line: String) : PixInsightResult

    /** The tool answered and the answer was no. */
    data class Failed(val line: String) : PixInsightResult
}
