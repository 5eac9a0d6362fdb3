package com.taldarix.nightfront.planning

/** A target's standing as a whole percentage of its peak, and whether it is still rising. */
data class PeakStanding(val percentOfPeak: Int, val rising: Boolean)
