package com.taldarix.nightfront.skymap

/**
 * Why no [TanWcs] could be read. The human-readable text is in [WcsReadResult.ReadFailure.detail].
 */
enum class WcsFailure {
    /** The file carries no WCS keywords. */
    NO_WCS,

    /** A required keyword is missing. */
    MISSING_KEYWORD,

    /** A value did not parse as the number the keyword requires. */
    BAD_VALUE,

    /** A projection other than TAN. */
    NOT_TAN,

    /** The CD matrix is singular. */
    SINGULAR_CD,

    /** The WCS disagrees with the image dimensions. */
    SIZE_MISMATCH,

    /** The image dimensions are unknown. */
    MISSING_DIMENSIONS,

    /** The file itself could not be read. */
    UNREADABLE,
}
