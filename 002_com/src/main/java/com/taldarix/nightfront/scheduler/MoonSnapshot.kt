package com.taldarix.nightfront.scheduler

/**
 * Moon age and per-bin moon altitudes.
 */
internal class MoonSnapshot(
    /** Moon age in days. */
    val moonAgeDays: Double,
    /** Moon altitude per bin, in degrees. */
    val moonAltDeg: DoubleArray,
)
