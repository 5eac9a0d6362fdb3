package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/** The values and series drawn in one target's [ChartItem]. */
class SeriesSnapshot(
    val item: Target,
    val value: Double,
    val start: LocalDate?,
    val end: LocalDate?,
    val index: Int?,
    val primary: DoubleArray,
    val secondary: DoubleArray,
    val tertiary: DoubleArray,
)
