package com.taldarix.nightfront.skymap

/** Why an image load, a plate solve or an online solve failed, for routing and messages. */
enum class FailureKind {
    NOT_FOUND,
    FAILED,
    NO_READER,
    NO_BIGTIFF_READER,
    TILED_BIGTIFF,
    UNSUPPORTED_SAMPLES,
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
    ENCODING_FAILED,
    LOGIN_FAILED,
    UPLOAD_FAILED,
    SUBMISSION_FAILED,
    SOLVE_FAILED,
    NO_WCS,
    NETWORK,
}
