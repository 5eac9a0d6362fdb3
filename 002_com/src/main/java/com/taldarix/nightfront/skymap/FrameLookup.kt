package com.taldarix.nightfront.skymap

/** The outcome of looking up a frame. */
sealed interface FrameLookup {
    /**
     * A plain class, so two Found values are equal only if identical.
     */
    class Found(
        val frame: CellIndex,
    ) : FrameLookup

    data object Unavailable : FrameLookup

    data object None : FrameLookup
}
