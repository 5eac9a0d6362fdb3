package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target
import java.time.LocalDate
import java.time.LocalTime

/**
 * One observing plan entry: the [observations] it images, its calendar
 * [dates], time range, coverage and scoring inputs, and the [settings] and
 * [schedule] snapshots it was built with.
 */
class ObservationPlan(
    val index: Int,
    private val observations: List<Target>,
    private val name: String?,
    val title: String,
    val site: Fill,
    private val horizon: Fill,
    private val priority: Int?,
    private val minAltitude: Double,
    private val circumpolar: Boolean,
    val dates: List<LocalDate>,
    val startTime: LocalTime?,
    val endTime: LocalTime?,
    private val coverage: Map<Visibility, Double>,
    val score: Double?,
    private val requestedDuration: Double,
    private val shortfall: Boolean,
    private val matrix: List<DoubleArray>,
    val settings: NightStatus?,
    val schedule: PeakStanding?,
    /** The lowest airmass any of its observations reaches at the site, at culmination; null when none ever rises. */
    val bestAirmass: Double? = null,
) {
    /** The observation names. */
    val objectNames: List<String?> get() = observations.map { it.targetId }

    /** Whether this plan carries a name. */
    val hasName: Boolean get() = name != null

    /** Number of observations in this plan. */
    val observationCount: Int get() = observations.size

    /** The matrix entry at [row], [column]: the seconds this plan takes in that night's slot. */
    fun weightAt(row: Int, column: Int): Double = matrix[row][column]
}
