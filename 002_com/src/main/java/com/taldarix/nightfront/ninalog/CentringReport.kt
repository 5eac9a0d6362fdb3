package com.taldarix.nightfront.ninalog

/** Session-wide centring-anatomy aggregates. */
data class CentringReport(
    val centrings: List<CentringAnatomy>,
    val finished: Int,
    /** Centrings per session-night. */
    val centringsPerNight: OverheadSampleStats,
    /** Distribution of slews per centring. */
    val slewsPerCentring: CountStats,
    /** Distribution of rotations per centring. */
    val rotationsPerCentring: CountStats,
    val solvesPerCentring: CountStats,
    /** Elapsed-time statistics by operation kind, in seconds. */
    val firstMoveSec: OverheadSampleStats,
    val reslewRoundSec: OverheadSampleStats,
    val rotateRoundSec: OverheadSampleStats,
    val solveRoundSec: OverheadSampleStats,
    /** The first move's share of centring time. */
    val firstMoveShare: Double?,
    val positionDrivenRounds: Int,
    val rotationDrivenRounds: Int,
    /** The rotator tolerance, degrees. */
    val rotatorToleranceDeg: Double?,
    /** The centring threshold, arcmin. */
    val centeringThresholdArcmin: Double?,
    /** The plate-solve exposure time, seconds. */
    val solveExposureSec: Double?,
)
