package com.taldarix.nightfront.skymap

/** Why an ASTAP solve failed ([SolveOutcome.SolveFailed]). */
enum class CatalogResult {
    BAD_INPUT,
    BAD_HINTS,
    CANCELLED,
    STAGING_FAILED,
    NO_OUTPUT,
    NO_SOLUTION,
    TOO_FEW_STARS,
    TIMED_OUT,
    DATABASE_READ_ERROR,
    IMAGE_READ_ERROR,
    UNKNOWN_EXIT,
}
