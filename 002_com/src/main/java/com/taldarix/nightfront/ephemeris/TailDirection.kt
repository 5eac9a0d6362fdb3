package com.taldarix.nightfront.ephemeris

/**
 * The sky direction of a comet's tail and its phase geometry at an instant.
 */
data class TailDirection(
    /** Tail position angle in degrees. */
    val positionAngleDeg: Double,
    /** Sun-comet-Earth angle in degrees; near 0 the Sun, tail, and Earth are aligned. */
    val phaseAngleDeg: Double,
) {
    /** Whether the tail is nearly edge-on to the viewer at this phase geometry. */
    val isNearEdgeOn: Boolean get() = phaseAngleDeg < 5.0 || phaseAngleDeg > 175.0

    /**
     * Declared empty so companion extension functions can be attached to TailDirection.
     */
    companion object
}
