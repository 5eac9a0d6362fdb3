package com.taldarix.nightfront.skymap

/**
 * Result of an ASTAP run: solved, not available on this host, or failed.
 */
sealed interface SolveOutcome {
    /**
     * A solve carrying ASTAP's TAN WCS. The placement time is supplied by
     * the caller.
     */
    data class AstapSolved(
        val wcs: TanWcs,
        val sipPresent: Boolean,
        val attempt: ProcessResult,
        /** Every run, in order. */
        val attempts: List<ProcessResult>,
        val solverVersion: String?,
    ) : SolveOutcome {
        /**
         * The placement holds only the TAN solution, so sipDropped is true when SIP terms were
         * present and null, not false, when there were none.
         */
        fun toPlacement(placedAtUtc: String): Placement = Placement(
            wcs = wcs,
            source = "astap",
            solver = "astap_cli",
            solverVersion = solverVersion,
            placedAtUtc = placedAtUtc,
            sipDropped = true.takeIf { sipPresent },
        )
    }

    /** The tool is not available, so no solve was attempted. */
    data class SolveNotAvailable(
        val reason: MissingReason,
        val detail: String,
    ) : SolveOutcome

    /** A tool that ran, or was started and stopped, and could not produce a match. */
    data class SolveFailed(
        val reason: CatalogResult,
        val detail: String,
        /** Every run, in order. */
        val attempts: List<ProcessResult>,
    ) : SolveOutcome

}
