package com.taldarix.nightfront.skymap

/** Why a solve is not available at all. */
enum class MissingRequirement {
    /**
     * Reported through SolveResult.NotAvailable.reason.
     */
    NO_EXECUTABLE,
    NO_DATABASE,
}
