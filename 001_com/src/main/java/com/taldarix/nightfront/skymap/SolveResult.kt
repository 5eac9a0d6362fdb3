package com.taldarix.nightfront.skymap

/**
 * What an on-device plate-solve attempt resolved to.
 */
sealed interface SolveResult {
    /** Solved. [wcs] is the fitted TAN solution; [sipPresent] whether SIP terms solved. */
    data class Solved(
        val wcs: TanWcs,
        val sipPresent: Boolean,
        val attempt: AlreadyPresentOutcome,
        val attempts: List<AlreadyPresentOutcome>,
        val solverVersion: String?,
    ) : SolveResult {
        /**
         * sipPresent maps false to null, so the placement records SIP only when it was actually
         * solved.
         */
        fun toPlacement(entryId: String): Placement = Placement(
            wcs = wcs,
            solverName = "astap",
            solverKind = "astap_cli",
            solverVersion = solverVersion,
            entryId = entryId,
            sipPresent = sipPresent.takeIf { it },
        )
    }

    data class Failed(
        val reason: FailureReason,
        val detail: String,
        val attempts: List<AlreadyPresentOutcome>,
    ) : SolveResult

    /**
     * Carries a MissingRequirement, and unlike Failed it holds no attempts list.
     */
    data class NotAvailable(
        val reason: MissingRequirement,
        val detail: String,
    ) : SolveResult
}
