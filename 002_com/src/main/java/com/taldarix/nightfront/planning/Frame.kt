package com.taldarix.nightfront.planning

import java.time.LocalDate

/** One night's run of a recommended target: its [date] and its start and end, epoch seconds. */
class Frame(val date: LocalDate, val startSec: Long, val endSec: Long)
