package com.taldarix.nightfront.ninalog

/** One night's contribution to a linear scale fit (for resampling by night). */
data class MoonNightSum(val night: Long, val sxy: Double, val sxx: Double)
