package com.taldarix.nightfront.ninalog

/** A step segment over moon age in days (fromDays..toDays) with its degree value. */
data class MoonTableStep(val fromDays: Double, val toDays: Double, val deg: Double?)
