/*
 * Decides whether a booking counts as available from optional start and end text and the
 * reservations sharing its target id, judged against a caller-supplied epoch second.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.parseEpochSecond

object BookingFilter {
    /**
     * True when the end time (if any) has passed and, unless [ignoreDue] is set,
     * every matching reservation has also ended by [nowEpochSec].
     */
    fun isAvailable(
        busy: Boolean,
        startText: String?,
        endText: String?,
        targetId: String?,
        reservations: List<ReservationConfig>?,
        nowEpochSec: Long,
        ignoreDue: Boolean,
    ): Boolean {
        if (busy) return false
        val events = findMatching(targetId, reservations)
        // No start, no end and no matching reservation leave nothing to judge, so the result is
        // false.
        if (startText == null && endText == null && events.isEmpty()) return false
        if (startText != null || endText != null) {
            val end = if (endText != null) Planner.parseEpochSecond(endText) else null
            // Only the end is checked, so start text without end text always yields false.
            if (!isDueBy(end, nowEpochSec)) return false
        }
        if (events.isEmpty()) return true
        if (ignoreDue) return false
        // An unparseable end counts as not due and makes the result false.
        return events.all { isDueBy(ReservationPlanner.parseEpochSeconds(it.windowEndUtc), nowEpochSec) }
    }

    fun hasAnyCriteria(
        startText: String?,
        endText: String?,
        targetId: String?,
        reservations: List<ReservationConfig>?,
    ): Boolean {
        if (startText != null || endText != null) return true
        return findMatching(targetId, reservations).isNotEmpty()
    }

    /**
     * Reservations whose start fails to parse are skipped, and a null targetId matches nothing.
     */
    private fun findMatching(targetId: String?, reservations: List<ReservationConfig>?): List<ReservationConfig> {
        if (targetId == null) return emptyList()
        return (reservations ?: emptyList()).filter {
            it.targetId == targetId && parseEpochSecond(it.windowStartUtc) != null
        }
    }

    /**
     * Equal times count as due: end 1000 with now 1000 gives true.
     */
    private fun isDueBy(epochSec: Long?, nowEpochSec: Long): Boolean =
        epochSec != null && epochSec <= nowEpochSec
}
