package com.taldarix.nightfront.planning

import java.time.LocalDate

/**
 * One night's bin layout: the bins' start times, each bin's state, and the fallback value
 * of bins without one.
 */
class NightSchedule(
    private val nightIndex: Int,
    val date: LocalDate,
    val span: LongRange,
    val stepSec: Long,
    private val originSec: Long,
    private val slots: Array<Visibility?>,
    private val fallback: DoubleArray,
    private val flagged: BooleanArray,
    private val capacity: DoubleArray,
) {
    val slotCount: Int get() = slots.size
    /**
     * i * stepSec widens to Long, so large indices do not overflow Int.
     */
    fun timeOf(i: Int): Long = originSec + i * stepSec

    /**
     * Null means the bin has no state, and fallbackAt supplies its value.
     */
    fun slotAt(i: Int): Visibility? = slots[i]

    /** The fallback value, used only where the bin has no state. */
    fun fallbackAt(i: Int): Double = if (slots[i] == null) fallback[i] else 0.0

    fun isFlagged(i: Int): Boolean = flagged[i]
}
