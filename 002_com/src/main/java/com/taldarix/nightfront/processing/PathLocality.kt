package com.taldarix.nightfront.processing

/** Whether a path is on local storage. */
enum class PathLocality {
    /** Confirmed local. */
    LOCAL,

    /** Confirmed not local. */
    NOT_LOCAL,

    /** Could not be classified. */
    UNKNOWN,
}
