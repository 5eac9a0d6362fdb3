package com.taldarix.nightfront.mosaic

/** Five dark-time gap states plus a covered state. */
enum class GapKind {
    /**
     * Ordinals follow declaration order, so reordering changes anything that relies on ordinal.
     */
    COVERED,
    ALTITUDE_GAP,
    MOON_GAP,
    MIXED_GAP,
    NOTHING_ACTIVE,
    UNDERLOADED,
}
