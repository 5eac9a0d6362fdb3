package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.chrono.ChronoLocalDateTime

/**
 * Hours math over one night's plan versions: which frames each version planned for the part of the
 * night it governed, and the windows in which each plan container was in force.
 */
object PlanHoursCalculator {

    // Target times before noon belong to the morning after the night's date.
    private val NIGHT_DATE_CUTOFF: LocalTime = LocalTime.NOON

    fun summarizeNight(
        versions: List<NightPlan>,
        sunriseLocal: LocalDateTime?,
        unresolvedFiles: Int,
    ): StitchedPlans {
        // Versions run in write-time order, then by source for ties, with unknown write times
        // first, so the stitching is deterministic.
        val ordered = versions.sortedWith(
            compareBy<NightPlan, ChronoLocalDateTime<*>?>(nullsFirst(naturalOrder<ChronoLocalDateTime<*>>())) { it.writtenAt }
                .thenBy { it.source }
        )
        // A missing file among two or more leaves a gap in the timeline. A lone unreadable file
        // with no readable versions falls through to the empty result.
        if (unresolvedFiles > 0 && ordered.size + unresolvedFiles >= 2) {
            val count = if (unresolvedFiles == 1) "1 plan file" else "$unresolvedFiles plan files"
            return StitchedPlans(
                ordered,
                null,
                "$count for this night could not be read, so the hours each plan governed cannot be told",
                unresolvedFiles,
            )
        }
        if (ordered.isEmpty()) {
            return StitchedPlans(emptyList(), null, null)
        }
        // A single version needs no write time or target times.
        if (ordered.size == 1) {
            // One version governed the whole night, so its frames stand as planned.
            return StitchedPlans(ordered, ordered.single().frames, null)
        }

        ordered.firstOrNull { it.writtenAt == null }?.let {
            return StitchedPlans(
                ordered,
                null,
                "the write time of ${it.source} is unknown, so the hours each plan governed cannot be told",
            )
        }
        // Containers that are null count as unreadable too.
        ordered.firstOrNull { plan ->
            plan.containers?.any { container -> container.end == null } ?: true
        }?.let {
            return StitchedPlans(
                ordered,
                null,
                "the target times in ${it.source} could not be read, so the hours each plan governed cannot be told",
            )
        }

        // Each container's frames are credited by the fraction of its span that fell inside the
        // version's interval, from its write time up to the next version's write time.
        val shares = LinkedHashMap<Triple<String?, String?, Double>, Double>()
        // Example: a container running 20:00–23:00 in a version superseded at 21:30 keeps 0.5 of
        // its frames, so 10 planned frames credit 5.
        ordered.forEachIndexed { index, plan ->
            val written = plan.writtenAt!!
            val end = ordered.getOrNull(index + 1)?.writtenAt
            var cursor = written
            for (container in plan.containers!!) {
                val drawn = atNightTime(plan.night, container.end!!)
                // No container is credited before sunriseLocal.
                if (sunriseLocal != null && cursor < sunriseLocal) cursor = sunriseLocal
                val full = secondsBetween(cursor, drawn)
                val fraction = if (full <= 0.0) 0.0 else (
                    secondsBetween(
                        maxOf<ChronoLocalDateTime<*>>(cursor, written) as LocalDateTime,
                        if (end == null) drawn else minOf<ChronoLocalDateTime<*>>(drawn, end) as LocalDateTime,
                    ) / full
                    ).coerceIn(0.0, 1.0)
                for (target in container.frames) {
                    shares.merge(
                        Triple(target.target, target.filter, target.exposureSec),
                        fraction * target.count,
                        Double::plus,
                    )
                }
                // Containers are consecutive: each one starts where the previous one's target time
                // ended.
                cursor = drawn
            }
        }

        // Credits are summed across versions before rounding half up. For example, 2.5 becomes 3,
        // and totals under 0.5 are dropped.
        val planned = shares.mapNotNull { (key, credited) ->
            val count = Math.round(credited).toInt()
            if (count > 0) PlannedFrames(key.first, key.second, key.third, count) else null
        }
        return StitchedPlans(ordered, planned, null)
    }

    /** The date-time of [time] within the night that starts on [night]. */
    fun atNightTime(night: LocalDate, time: LocalTime): LocalDateTime =
        if (time >= NIGHT_DATE_CUTOFF) night.atTime(time) else night.plusDays(1L).atTime(time)

    /**
     * The windows in which each plan container was in force, in local time. Null when the versions
     * cannot be stitched: no versions, unreadable plan files, unknown write times or unreadable
     * target times.
     */
    fun buildIntervals(
        versions: List<NightPlan>,
        sunriseLocal: LocalDateTime?,
        unresolvedFiles: Int,
    ): List<PlannedWindow>? {
        val ordered = versions.sortedWith(
            compareBy<NightPlan, ChronoLocalDateTime<*>?>(nullsFirst(naturalOrder<ChronoLocalDateTime<*>>())) { it.writtenAt }
                .thenBy { it.source }
        )
        if (ordered.isEmpty() || (unresolvedFiles > 0 && ordered.size + unresolvedFiles >= 2)) return null
        // Unlike summarizeNight, a lone version may lack a write time.
        if (ordered.size > 1 && ordered.any { it.writtenAt == null }) return null
        if (ordered.any { plan -> plan.containers?.any { container -> container.end == null } ?: true }) {
            return null
        }

        val windows = ArrayList<PlannedWindow>()
        ordered.forEachIndexed { index, plan ->
            // A single version without a write time starts at the given floor instead.
            val written = plan.writtenAt ?: sunriseLocal ?: return null
            val end = ordered.getOrNull(index + 1)?.writtenAt
            var cursor = written
            for (container in plan.containers!!) {
                val drawn = atNightTime(plan.night, container.end!!)
                if (sunriseLocal != null && cursor < sunriseLocal) cursor = sunriseLocal
                val from = maxOf<ChronoLocalDateTime<*>>(cursor, written) as LocalDateTime
                val to = if (end == null) drawn else minOf<ChronoLocalDateTime<*>>(drawn, end) as LocalDateTime
                // Containers that ended before the version was written, or started after it was
                // superseded, add no window.
                if (from < to) {
                    windows.add(PlannedWindow(container.target, from, to, plan.source))
                }
                cursor = drawn
            }
        }
        return windows
    }
}
