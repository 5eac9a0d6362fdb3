package com.taldarix.nightfront.ninalog

/** An interval given by its start and end in degrees. */
data class StartInterval(val fromDeg: Int, val toDeg: Int)
