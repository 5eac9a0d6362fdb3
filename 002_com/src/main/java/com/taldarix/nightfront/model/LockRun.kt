package com.taldarix.nightfront.model

/**
 * A planned run of [ScheduleSlot]s for one [Target], with the epoch second at which its
 * imaging first starts.
 */
data class LockRun(
    val target: Target,
    val slots: List<ScheduleSlot>,
    val firstImagingEpochSec: Long,
) {
    /** Start of the first slot. */
    fun firstSlotStart(): Long = slots.first().startEpochSec
    /** End of the last slot. */
    fun lastSlotEnd(): Long = slots.last().endEpochSec
}
