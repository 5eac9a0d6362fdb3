package com.taldarix.nightfront.model

/**
 * How a moving target's position is computed; a closed set of models.
 */
sealed interface MotionModel {
    /**
     * Takes epoch milliseconds, where ScheduleSlot uses epoch seconds.
     */
    fun stateAt(epochMillis: Long): SkyPosition
}
