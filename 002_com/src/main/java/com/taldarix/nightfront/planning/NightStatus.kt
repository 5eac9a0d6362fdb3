/*
 * Where a group's imaging stands: finished on a date, partly done or in progress with percent and
 * last night, or unfinished.
 */
package com.taldarix.nightfront.planning

import java.time.LocalDate

sealed class NightStatus {
    class Scheduled(val date: LocalDate) : NightStatus()
    class Partial(val percentDone: Int, val lastNight: LocalDate) : NightStatus()
    class InProgress(val percentDone: Int, val lastNight: LocalDate) : NightStatus()
    data object NotFinished : NightStatus()
}
