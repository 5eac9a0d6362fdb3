package com.taldarix.nightfront.model

/**
 * A generated schedule.
 *
 * @property slots the schedule's slots.
 * @property fitnessScore composite fitness score.
 * @property fitnessObjectives per-objective sub-scores, or null.
 */
data class Schedule(
    val slots: List<ScheduleSlot>,
    val fitnessScore: Double = 0.0,
    val fitnessObjectives: DoubleArray? = null,
) {
    /** Sum of `durationSeconds` across all slots. */
    val totalDurationSeconds: Int
        get() = slots.sumOf { it.durationSeconds }

    /** Sum of `numSubframes` across all slots. */
    val totalSubframes: Int
        get() = slots.sumOf { it.numSubframes }
}
