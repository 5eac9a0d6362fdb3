package com.taldarix.nightfront.scheduler

/** Four parallel sample arrays: altitude, altitude check, separation and window check. */
internal class VisibilitySamples(
    val altDeg: DoubleArray,
    val altOk: BooleanArray,
    val sepDeg: DoubleArray,
    val windowOk: BooleanArray,
)
