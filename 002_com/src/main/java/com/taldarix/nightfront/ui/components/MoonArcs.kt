package com.taldarix.nightfront.ui.components

/// Arc parameters for drawing the moon's lit shape: the sweep of the bright
/// limb (`limbSweepDeg`), the sweep of the terminator (`terminatorSweepDeg`),
/// and the terminator ellipse's horizontal radius as a fraction of the disk
/// radius (`terminatorRxFraction`).
data class MoonArcs(
    val limbSweepDeg: Float,
    val terminatorSweepDeg: Float,
    val terminatorRxFraction: Float,
)
