package com.taldarix.nightfront.skymap

/** Navigation modes for the sky view. */
enum class NavigationMode {
    /**
     * Declaration order sets each ordinal and the order of values(); reordering changes both.
     */
    PAN, MOVE, ROTATE
}
