package com.taldarix.nightfront.skymap

/**
 * Solver result: which method produced the fit, on which turn, and its figure of merit.
 */
data class SnapFit(
    val method: String,
    val score: Double,
    val turnDeg: Int,
    val matchedStars: Int?,
    val detectedStars: Int?,
)
