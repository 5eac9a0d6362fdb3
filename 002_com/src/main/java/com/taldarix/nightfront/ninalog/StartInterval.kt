package com.taldarix.nightfront.ninalog

/** A start interval between two angles in degrees, from [fromDeg] to [toDeg]. */
data class StartInterval(val fromDeg: Int, val toDeg: Int)
