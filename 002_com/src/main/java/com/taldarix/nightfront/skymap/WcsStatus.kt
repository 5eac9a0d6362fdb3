package com.taldarix.nightfront.skymap

/**
 * Where a sky-map solve image's WCS comes from, or which parts of it are still missing.
 */
enum class WcsStatus {
    /** A full WCS sits in the file. */
    OWN_WCS,

    /** The WCS comes from an ASTAP solution. */
    ASTAP,

    /** The plate scale is missing. */
    NEEDS_SCALE,

    /** The sky position is missing. */
    NEEDS_POSITION,

    /** Both the plate scale and the sky position are missing. */
    NEEDS_BOTH,
}
