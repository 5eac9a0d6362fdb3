/*
 * Wraps an ordered slot list with fitness values and recomputes totals from the slots on every
 * read.
 */
package com.taldarix.nightfront.model

data class Schedule(
    val slots: List<ScheduleSlot>,
    val fitnessScore: Double = 0.0,
    val fitnessObjectives: DoubleArray? = null
) {
    /**
     * Example: slots summing 600 s with a 120 s RESERVED slot and its adjoining 30 s SLEW give
     * 450.
     */
    val netDurationSeconds: Int
        get() = slots.sumOf { it.durationSeconds } - reservedSeconds

    /** RESERVED time, plus the SLEW directly leading into each RESERVED slot on the same target. */
    val reservedSeconds: Int
        get() {
            var total = 0
            for ((i, s) in slots.withIndex()) {
                if (s.type != SlotType.RESERVED) continue
                total += s.durationSeconds
                val prev = slots.getOrNull(i - 1)
                // The target must be the same Target instance (===), and the slew must end exactly
                // when the reserved slot starts.
                if (prev?.type == SlotType.SLEW && prev.target === s.target &&
                    prev.endEpochSec == s.startEpochSec
                ) {
                    total += prev.durationSeconds
                }
            }
            return total
        }

    val totalSubframes: Int get() = slots.sumOf { it.numSubframes }
}
