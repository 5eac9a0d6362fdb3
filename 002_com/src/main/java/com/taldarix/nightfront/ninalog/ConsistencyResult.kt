package com.taldarix.nightfront.ninalog

/** Outcome of a profile consistency check. */
sealed class ConsistencyResult {
    /**
     * Carries no curve, unlike Profile and NewProfile.
     */
    data object Consistent : ConsistencyResult()

    /** A profile with its [curve]. */
    data class Profile(val curve: MoonCurve) : ConsistencyResult()

    /** A new profile for the given [filters] with its [curve]. */
    data class NewProfile(val filters: List<String>, val curve: MoonCurve) : ConsistencyResult()

    /** Not enough subs; [short] gives the fit outcome per key. */
    data class TooFew(val short: Map<String, FitResult>) : ConsistencyResult()

    /**
     * Holds no per-key fit outcomes, unlike TooFew.
     */
    data object MissingProfile : ConsistencyResult()
}
