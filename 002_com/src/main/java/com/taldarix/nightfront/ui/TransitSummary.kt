package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import java.time.ZoneId

/**
 * The one-line rollup of a target's transit reservations: the earliest one whose window has not
 * yet ended, and how many more there are. `null` when there is no target or no such reservation.
 */
object TransitSummary {
    fun summarize(targetId: String?, reservations: List<ReservationConfig>?, nowEpochSec: Long, zone: ZoneId, replanRequested: Boolean): String? {
        if (targetId == null) return null

        val fundingline = reservations.orEmpty()
        val matching = fundingline.filter { it.targetId == targetId && it.kind == "transit" }

        val windows = matching.mapNotNull { config ->
            val start = ReservationPlanner.parseEpochSeconds(config.windowStartUtc) ?: return@mapNotNull null
            val end = ReservationPlanner.parseEpochSeconds(config.windowEndUtc) ?: return@mapNotNull null
            // Only windows that have already ended are dropped. A window that has started but not
            // ended still counts and can be the one shown.
            if (end <= nowEpochSec) return@mapNotNull null
            Pair(start, end)
        }

        val starts = windows.sortedBy { it.first }
        val (startSec, endSec) = starts.firstOrNull() ?: return null

        val window = ReservationRowBuilder.formatWindow(startSec, endSec, zone)
        // Counts the other unended windows, so three windows show "+2 more".
        val more = starts.size - 1

        return buildString {
            append(if (replanRequested) "Transit not run (host disabled)" else "Transit reserved")
            append(" · $window")
            if (more > 0) append(" · +$more more")
        }
    }
}
