/*
 * Turns the reservation configs and an optional walls snapshot into display cards. A config is
 * readable when it has an id and a targetId and both window instants parse; the matching verdict
 * then sets its status and reason. Any other config becomes an unreadable card whose reason names
 * its absent fields. `targetName` supplies titles and decides whether the host is missing, and
 * `exposuresFor` supplies the target's rows for the visit mismatch check. `describeConfig` and
 * `formatWindow` build the detail and local-window text.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.model.ReservationWalls
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Builds the Reservations screen's cards from the config list and the walls snapshot,
 *  matched by reservation id. Readable rows sort by start; unreadable rows follow them. */
internal object ReservationRowBuilder {
    fun buildRows(
        configs: List<ReservationConfig>?,
        walls: ReservationWalls?,
        targetName: (String) -> String?,
        zone: ZoneId,
        exposuresFor: (String) -> List<VisitRowDraft>,
    ): List<ReservationRow> {
        // Verdicts are keyed by their target's id but looked up by reservation id. With null walls
        // the map is empty, so every readable row falls to "off-plan". With duplicate keys,
        // `associateBy` keeps the last verdict.
        val verdictsById = walls?.verdicts?.associateBy { it.target.id }.orEmpty()
        val rows = mutableListOf<ReservationRow>()
        val unreadable = mutableListOf<ReservationRow>()
        configs.orEmpty().forEach { config ->
            val id = config.id
            val host = config.targetId
            val start = ReservationPlanner.parseEpochSeconds(config.windowStartUtc)
            val end = ReservationPlanner.parseEpochSeconds(config.windowEndUtc)
            // Null when targetId is null. When the lookup finds no name, the title falls back to
            // "target <id>".
            val title = host?.let { targetName(it) ?: "target $it" }
            // In the unreadable branch, the reason lists only absent fields. For example, a
            // missing id and windowEndUtc gives "Ignored: it has no id, windowEndUtc; fix it in
            // the config file.". When all four fields are present but a window fails to parse, the
            // ISO-8601 wording is used instead.
            if (id != null && host != null && start != null && end != null) {
                // `targetName` is called a second time here, and a null result marks the host as
                // missing.
                val hostMissing = targetName(host) == null
                val verdict = verdictsById[id]
                val status: String
                val reason: String?
                when {
                    // A missing host with an infeasible verdict is infeasible without a reason.
                    hostMissing && verdict?.infeasibilityReason != null -> {
                        status = "infeasible"
                        reason = null
                    }
                    verdict == null || !verdict.isReserved -> {
                        status = "off-plan"
                        reason = "No plan is affected by it."
                    }
                    verdict.infeasibilityReason != null -> {
                        status = "infeasible"
                        // Capitalises the first character and appends a period, so "too low"
                        // becomes "Too low.".
                        reason = verdict.infeasibilityReason.replaceFirstChar {
                            it.uppercase(Locale.ROOT)
                        } + "."
                    }
                    else -> {
                        status = "walled"
                        reason = null
                    }
                }
                rows.add(
                    ReservationRow(
                        id = id,
                        title = if (hostMissing) "Host target missing" else (title ?: "target $host"),
                        windowUtc = ReservationWalls.formatRange(start, end),
                        windowLocal = formatWindow(start, end, zone),
                        detail = describeConfig(config),
                        status = status,
                        reason = reason,
                        canEdit = (config.kind == "transit" || config.kind == "visit") && !hostMissing,
                        canDelete = true,
                        startEpochSec = start,
                        caption = if (ReservationPlanner.isTransit(config)) {
                            "Not a predicted transit"
                        } else {
                            null
                        },
                        editBlockedNote = if (hostMissing) {
                            "Its host target is no longer on the list; delete it."
                        } else {
                            null
                        },
                        rowsDifferNote = if (
                            title != null &&
                            !hostMissing &&
                            config.kind == "visit" &&
                            VisitPlanner.differsFromConfigs(
                                config.exposures,
                                exposuresFor(host),
                            )
                        ) {
                            // The visit's configured exposures differ from its target's rows.
                            PlanText.subsMismatchMessage(title)
                        } else {
                            null
                        },
                    ),
                )
            } else {
                // A reservation missing its identity or with an unparseable window is unreadable.
                unreadable.add(
                    ReservationRow(
                        id = id,
                        title = title ?: "A reservation",
                        windowUtc = "",
                        windowLocal = "",
                        detail = describeConfig(config),
                        status = "unreadable",
                        reason = "Ignored: " + (
                            listOfNotNull(
                                "id".takeIf { id == null },
                                "targetId".takeIf { host == null },
                                "windowStartUtc".takeIf { config.windowStartUtc == null },
                                "windowEndUtc".takeIf { config.windowEndUtc == null },
                            ).takeIf { it.isNotEmpty() }?.let { "it has no " + it.joinToString(", ") }
                                ?: "its window is not two ISO-8601 UTC instants"
                            ) + "; fix it in the config file.",
                        canEdit = false,
                        // Deletable only when it has an id.
                        canDelete = id != null,
                        startEpochSec = null,
                    ),
                )
            }
        }
        // Readable rows all have a start, and `sortedBy` is stable, so equal starts keep config
        // order. Unreadable rows follow in their original order.
        return rows.sortedBy { it.startEpochSec } + unreadable
    }

    /** Summarises a reservation's settings as one line. */
    private fun describeConfig(config: ReservationConfig): String {
        // This is computed for every kind but shown only for visits.
        val setup = PlanText.describeExposures(config.exposures)
        // Parts that are null, blank or zero are dropped, and the rest are joined with " · ". For
        // a visit, the exposure summary replaces filter, start and max exposure, and the meridian
        // note is suppressed.
        return listOfNotNull(
            if (config.kind == "visit") setup else null,
            config.planetName?.takeIf { it.isNotBlank() }?.let { "planet $it" },
            config.filter?.takeIf { it.isNotBlank() && config.kind != "visit" },
            if (config.kind != "visit") config.exposureSeconds?.let { "start $it s" } else null,
            if (config.kind != "visit") {
                // A maximum of zero or less is treated as unset.
                config.maxExposureSec?.takeIf { it > 0 }?.let { "max $it s" }
            } else {
                null
            },
            config.defocusSteps?.takeIf { it != 0 }?.let { "defocus $it steps" },
            if (ReservationWalls.reachesHundredPercent(config.maxAirmass)) "no airmass limit" else null,
            if (config.allowsMeridianFlip == true && config.kind != "visit") {
                // The wording depends on whether a nonzero defocus is set.
                if (config.defocusSteps?.takeIf { it != 0 } != null) {
                    "may flip at the meridian while defocused"
                } else {
                    "may flip at the meridian"
                }
            } else {
                null
            },
            config.note?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }

    /**
     * Formats both instants in `zone`. The end shows only its time when it falls on the same local
     * date as the start. For example, 21:00 to 23:30 shows "… 21:00–23:30 zone", while 22:00 to
     * 02:00 crosses midnight and prints the full end date.
     */
    fun formatWindow(startEpochSec: Long, endEpochSec: Long, zone: ZoneId): String {
        val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)
        val timeOnly = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        val zoneName = DateTimeFormatter.ofPattern("zzz").withZone(zone)
        val start = Instant.ofEpochSecond(startEpochSec)
        val end = Instant.ofEpochSecond(endEpochSec)
        // The check compares local dates in `zone`, not UTC dates.
        val endText = if (
            start.atZone(zone).toLocalDate() == end.atZone(zone).toLocalDate()
        ) {
            timeOnly.format(end)
        } else {
            dateTime.format(end)
        }
        // The zone name is taken at the start instant.
        return "${dateTime.format(start)}–$endText ${zoneName.format(start)}"
    }
}
