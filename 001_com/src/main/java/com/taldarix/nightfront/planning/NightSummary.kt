/*
 * Bundles one summary's counts, site, fill and lost time, dates, start and end times, scores and a
 * grid of doubles. Of the private fields, targets, siteName and grid are read only through the
 * computed members below.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate
import java.time.LocalTime

class NightSummary(
    val observationCount: Int,
    private val targets: List<Target>,
    private val siteName: String?,
    val site: String,
    val fill: Fill,
    private val lost: Fill,
    private val priority: Int?,
    private val hours: Double,
    private val flagged: Boolean,
    val dates: List<LocalDate>,
    val startTime: LocalTime?,
    val endTime: LocalTime?,
    private val scores: Map<SlotState, Double>,
    val maxScore: Double?,
    private val minScore: Double,
    private val complete: Boolean,
    private val grid: List<DoubleArray>,
) {
    /**
     * Rebuilt from targets on each read, keeping the targets' order.
     */
    val observationNames: List<String>
        get() = targets.map { it.name }

    /**
     * Reports only whether siteName is non-null; the name itself stays private.
     */
    val hasSiteName: Boolean
        get() = siteName != null

    val targetCount: Int
        get() = targets.size

    /**
     * Indexes grid by night row, then slot; out-of-range indices throw IndexOutOfBoundsException.
     */
    fun gridValue(night: Int, slot: Int): Double = grid[night][slot]
}
