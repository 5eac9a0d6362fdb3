package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableLongState
import com.taldarix.nightfront.astro.MoonTrack
import com.taldarix.nightfront.astro.NightSpan
import java.time.LocalDate

/**
 * One row of the day chart.
 *
 * @property date the row's day.
 * @property schedule the night span, or null.
 * @property segment the moon track, or null.
 * @property now the clock, in epoch seconds.
 */
class DayRowData(
    val date: LocalDate,
    val schedule: NightSpan?,
    val segment: MoonTrack?,
    val now: MutableLongState,
)
