package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

/** The convention for grouping observations into observing nights. */
object NightDate {
    /** Midday cutoff: evening times are the night they start, morning times the night that ends. */
    fun observingNight(time: LocalDateTime): LocalDate =
        if (time.hour < 12) time.toLocalDate().minusDays(1) else time.toLocalDate()
}
