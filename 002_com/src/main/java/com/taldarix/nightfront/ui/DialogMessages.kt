/*
 * Builds the finished text for dialog messages from counts, names and coordinates, with each
 * function returning one sentence or fragment. Counts choose singular or plural wording, and zero
 * or negative counts drop their clause. Coordinates are printed as absolute values with a
 * hemisphere letter. No state is kept between calls.
 */
package com.taldarix.nightfront.ui

import java.util.Locale
import kotlin.math.abs

/**
 * Pure text assembly for the dialogs' messages.
 * Nothing in here touches compose state or platform APIs.
 */
object DialogMessages {

    fun fetchingYears(years: Int): String = "Fetching $years years of data…"

    /**
     * A whole-number angle prints without decimals, so 30.0 gives "Min 30°" and 12.5 gives "Min
     * 12.5°".
     */
    fun minAltitude(degrees: Double): String = "Min ${formatDegrees(degrees)}°"

    fun siteLocation(siteName: String): String = "Site Location · $siteName"

    fun removingSiteWarning(siteName: String): String =
        "Removing $siteName leaves one site: the chip and this list go away."

    fun deleteSummary(
        bodyName: String,
        plans: Int,
        reservations: Int,
        spansMultipleSites: Boolean,
    ): String {
        val plansPart = when {
            plans <= 0 -> null
            plans == 1 -> "1 plan"
            else -> "$plans plans"
        }
        val reservationsPart = when {
            reservations <= 0 -> null
            reservations == 1 -> "1 reservation"
            else -> "$reservations reservations"
        }
        // For example, plans 2 and reservations 1 give "2 plans, 1 reservation", and a zero count
        // drops its part entirely.
        val items = listOfNotNull(plansPart, reservationsPart).joinToString(", ")
        // When spansMultipleSites is true the label reads "Ceres and removed sites"; otherwise it
        // is the body name alone.
        val siteLabel = listOfNotNull(
            bodyName,
            "removed sites".takeIf { spansMultipleSites },
        ).joinToString(" and ")
        return "Delete what was made for $siteLabel first: $items."
    }

    fun makeHomePrompt(zoneName: String): String = "Make $zoneName home?"

    fun homeClockWarning(zoneName: String, oldZone: String, newZone: String): String =
        "Processing's observing nights follow home's clock: making $zoneName home moves it from $oldZone to $newZone, so sets shot near local noon may file under another night."

    /** Null when nothing changed on disk. */
    fun sitesChangedOnDisk(impact: ReservationOverwriteImpact): String? {
        if (impact.total == 0) return null
        // Each count above zero adds one clause, so list has between one and three entries in a
        // fixed order: added, edited, deleted.
        val added = impact.added.takeIf { it > 0 }?.let {
            "${siteCountLabel(it)} added there ${isAreVerb(it)} lost"
        }
        val edited = impact.edited.takeIf { it > 0 }?.let {
            "${siteCountLabel(it)} edited there ${isAreVerb(it)} overwritten by this tab's"
        }
        val deleted = impact.deleted.takeIf { it > 0 }?.let {
            "${siteCountLabel(it)} deleted there ${if (impact.deleted == 1) "comes" else "come"} back"
        }
        val list = listOfNotNull(added, edited, deleted)
        // Two clauses join with "and", and three use a comma and then "and".
        val joined = when (list.size) {
            1 -> list[0]
            2 -> "${list[0]} and ${list[1]}"
            else -> "${list[0]}, ${list[1]} and ${list[2]}"
        }
        return "Sites were changed on disk since this tab loaded the file: $joined."
    }

    fun formatLatitude(latitudeDeg: Double): String {
        // Zero counts as north, and -33.8688 gives "33.869° S"; Locale.ROOT keeps the decimal
        // point a period on every device locale.
        val hemisphere = if (latitudeDeg >= 0.0) "N" else "S"
        return "${"%.3f".format(Locale.ROOT, abs(latitudeDeg))}° $hemisphere"
    }

    fun formatLongitude(longitudeDeg: Double): String {
        val hemisphere = if (longitudeDeg >= 0.0) "E" else "W"
        return "${"%.3f".format(Locale.ROOT, abs(longitudeDeg))}° $hemisphere"
    }

    /**
     * Equality with Math.rint detects whole values, which print through Long so that 45.0 becomes
     * "45".
     */
    private fun formatDegrees(degrees: Double): String =
        if (degrees == Math.rint(degrees)) degrees.toLong().toString()
        else "%.1f".format(Locale.ROOT, degrees)

    private fun siteCountLabel(count: Int): String = if (count == 1) "1 site" else "$count sites"

    private fun isAreVerb(count: Int): String = if (count == 1) "is" else "are"
}
