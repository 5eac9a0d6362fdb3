package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.astro.MoonTrack
import com.taldarix.nightfront.astro.NightSpan
import java.time.LocalDate

/**
 * One row of the day chart.
 *
 * @property date the row's day.
 * @property schedule the night span, or null.
 * @property segment the moon track, or null.
 * @property state this row's layer choice.
 */
class DayRowData(
    val date: LocalDate,
    val schedule: NightSpan?,
    val segment: MoonTrack?,
    val state: MutableState<LayerKind>,
)
