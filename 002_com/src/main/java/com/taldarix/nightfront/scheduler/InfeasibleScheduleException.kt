package com.taldarix.nightfront.scheduler

/**
 * Thrown by `SessionPlanner.plan` when the session's constraints leave
 * nothing to schedule.
 */
class InfeasibleScheduleException(
    message: String,
) : IllegalArgumentException(message)
