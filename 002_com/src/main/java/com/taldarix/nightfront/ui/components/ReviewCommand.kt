/*
 * Declares twenty-two bare review commands with no fields or behavior; ordinals follow declaration
 * order, so reordering entries changes each ordinal.
 */
package com.taldarix.nightfront.ui.components

/** A command issued on the frame review surface. */
enum class ReviewCommand {
    PREVIOUS,

    NEXT,

    FIRST,

    LAST,

    ACCEPT,

    REJECT,

    TOGGLE_VERDICT,

    TOGGLE_REFERENCE,

    CYCLE_STRETCH,

    LOCK_TO_REFERENCE,

    LOOSEN,

    TIGHTEN,

    ZOOM_IN,

    ZOOM_OUT,

    ZOOM_FIT,

    FLIP_TO_REFERENCE,

    FLIP_BACK,

    TOGGLE_FILTER_GROUPING,

    PREVIOUS_GROUP,

    NEXT_GROUP,

    COMMIT,

    CLOSE,
}
