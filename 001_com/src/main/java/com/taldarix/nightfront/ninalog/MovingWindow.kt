package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** One window of nights with its rows and series. */
data class MovingWindow(val nights: List<LocalDate>, val rows: List<MeasurementRow>, val series: NightStats)
