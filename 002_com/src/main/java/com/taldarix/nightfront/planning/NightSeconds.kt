package com.taldarix.nightfront.planning

import java.time.LocalDate

/** Seconds attributed to one night, keyed by the night's date. */
data class NightSeconds(val date: LocalDate, val seconds: Double)
