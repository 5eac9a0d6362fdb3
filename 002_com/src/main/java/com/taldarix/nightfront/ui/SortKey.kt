package com.taldarix.nightfront.ui

/** Sort keys of the observation list. */
enum class SortKey(val ascending: Boolean) {
    /**
     * Every entry needs a branch in sortObservations' ranking, which has no else.
     */
    Peak(true),
    Nights(false),
    On(true),
    Best(true),
    Object(true),
    Q(true),
}
