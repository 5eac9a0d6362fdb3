/*
 * Failure categories, carried as the reason in a failed astrometry.net result.
 */
package com.taldarix.nightfront.skymap

/** Categorised solve failures. */
enum class SolveErrorKind {
    BAD_INPUT,
    BAD_HINTS,
    ENCODING_FAILED,
    LOGIN_FAILED,
    UPLOAD_FAILED,
    SUBMISSION_FAILED,
    SOLVE_FAILED,
    NO_WCS,
    NETWORK,
    TIMED_OUT,
    CANCELLED,
}
