package com.taldarix.nightfront.ui.sky

/** A target that can be hit-tested at a point. */
interface Tappable {
    /** Returns true if the point hits this target. */
    fun tap(
        x: Double,
        y: Double,
    ): Boolean
}
