package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.AngleUnits

/**
 * What laying a grid on a frame produced: a value the caller routes, never an exception it
 * guesses at.
 */
sealed interface FrameOutcome {
    /** The grid was laid on [frame]. */
    data class Laid(val frame: AngleUnits.LayerInfo) : FrameOutcome

    /** No grid was laid; [reason] says why. */
    data class Refused(val reason: String) : FrameOutcome
}
