package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * A window of observing nights with their plan rows and the series built from them.
 */
data class MovingWindow(val nights: List<LocalDate>, val rows: List<OverheadRow>, val series: NightSeriesStats)
