package com.taldarix.nightfront.ninalog

/** How a residual slice should be read. */
enum class ResidualKind {
    /** Time before the night's first frame. */
    BEFORE_FIRST_FRAME,

    /** Time after the night's last frame. */
    AFTER_LAST_FRAME,

    /** Time spent waiting out a weather hold. */
    WEATHER_HOLD,

    /**
     * Pairs naturally with ResidualItem.modelledBy naming the delay kind.
     */
    MODELLED,

    UNMODELLED,

    NOT_BROKEN_DOWN,
}
