package com.taldarix.nightfront.ui

/**
 * The states a timeline segment can be in.
 */
enum class GapKind {
    /**
     * Constant order sets ordinal and compareTo, so reordering changes both.
     */
    COVERED,
    ALTITUDE_GAP,
    MOON_GAP,
    MIXED_GAP,
    NOTHING_ACTIVE,
    UNDERLOADED
}
