/*
 * Turns transit reservations into time windows and maps planet names to file names in a rig's
 * Transits folder. findWindows keeps transit-kind entries whose target is among the planner's
 * transit keys and whose epochs parse in order, then sorts them by start. findWindow returns the
 * first match, so that ordering settles overlaps.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.parseEpochSecond
import com.taldarix.nightfront.app.TransitReservationPlanner
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object TransitWindows {

    data class Window(
        val reservationId: String?,
        val hostTargetId: String,
        val planetName: String?,
        val start: Instant,
        val end: Instant,
        val night: LocalDate,
    ) {
        /**
         * Inclusive at both ends: an instant equal to start or end counts as covered.
         */
        fun covers(instant: Instant): Boolean = !instant.isBefore(start) && !instant.isAfter(end)

        // Trimmed planet name, or the given fallback when it is missing or blank.
        fun planetNameOrDefault(fallback: String): String =
            planetName?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
    }

    fun isTransitFolderName(name: String): Boolean =
        name.trim().equals("Transits", ignoreCase = true)

    fun transitFolder(rig: RigFolder): Path =
        SessionFolders.findDirectory(rig.path, "Transits") ?: rig.path.resolve("Transits")

    fun safeFileName(planetName: String, date: LocalDate): String {
        // Control characters and any of \/:*?"<>| become '-', trailing dots and spaces are
        // dropped, and an empty result becomes "Transit"; "K2:18." gives "K2-18".
        val sanitized = planetName.map { ch ->
            if (ch.isISOControl() || ch in "\\/:*?\"<>|") '-' else ch
        }.joinToString("").trim().trimEnd('.', ' ').ifEmpty { "Transit" }
        return "$sanitized $date"
    }

    fun pathFor(rig: RigFolder, planetName: String, date: LocalDate): Path =
        transitFolder(rig).resolve(safeFileName(planetName, date))

    fun findWindows(
        reservations: List<ReservationConfig>?,
        zone: ZoneId,
    ): List<Window> {
        val hostKeys = TransitReservationPlanner.collectTransitKeys(reservations)
        return reservations.orEmpty()
            .mapNotNull { entry ->
                val hostTargetId = entry.targetId ?: return@mapNotNull null
                if (entry.kind != "transit" ||
                    hostTargetId !in hostKeys
                ) return@mapNotNull null
                val startEpoch = parseEpochSecond(entry.windowStartUtc)
                    ?: return@mapNotNull null
                val endEpoch = parseEpochSecond(entry.windowEndUtc)
                    ?: return@mapNotNull null
                // Reversed ranges are dropped; equal start and end stays as a one-instant window.
                if (endEpoch < startEpoch) return@mapNotNull null
                val start = Instant.ofEpochSecond(startEpoch)
                val end = Instant.ofEpochSecond(endEpoch)
                Window(
                    reservationId = entry.id,
                    hostTargetId = hostTargetId,
                    planetName = entry.planetName,
                    start = start,
                    end = end,
                    night = CalibrationPlanner.sessionDate(start, zone) ?: return@mapNotNull null,
                )
            }
            .sortedWith(compareBy({ it.start }, { it.reservationId ?: "" }))
    }

    fun findWindow(
        windows: List<Window>,
        hostTargetId: String?,
        at: Instant?,
    ): Window? {
        if (hostTargetId == null || at == null) return null
        return windows.firstOrNull {
            it.hostTargetId == hostTargetId && it.covers(at)
        }
    }
}
