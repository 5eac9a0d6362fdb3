package com.taldarix.nightfront.planning

import java.time.LocalDate

/**
 * One night's bin layout: the bins' start times, each bin's state, and the fallback value
 * of bins without one.
 */
class NightSchedule(
    private val nightIndex: Int,
    val startDate: LocalDate,
    val window: LongRange,
    val step: Long,
    private val originSec: Long,
    private val slots: Array<Visibility?>,
    private val fallbacks: DoubleArray,
    private val flags: BooleanArray,
    private val capacity: DoubleArray,
) {
    val slotCount: Int get() = slots.size
    /**
     * i * step widens to Long, so large indices do not overflow Int.
     */
    fun timeOf(i: Int): Long = originSec + i * step

    /**
     * Null means the bin has no state, and fallback supplies its value.
     */
    fun gapAt(i: Int): Visibility? = slots[i]

    /** The fallback value, used only where the bin has no state. */
    fun fallback(i: Int): Double = if (slots[i] == null) fallbacks[i] else 0.0

    fun flagged(i: Int): Boolean = flags[i]
}
