package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.parseEpochSecond
import com.taldarix.nightfront.model.ReservationWalls

/**
 * Builds the user-facing confirm and warning strings. Every function is a pure string builder, and
 * names are wrapped in double quotes through quoted().
 */
object ConfirmMessages {

    /** Shown when the edited config changed on disk. */
    fun reloadWarning(noun: String?): String =
        "⚠️ ${noun ?: "This config"} changed on disk. Reload from disk to pick it up; until then Save asks first."

    /** Mosaic callout: names the mosaics and states the sensor-size rule. */
    fun describeMosaics(names: List<String>): String {
        // A single name gets the singular lead-in. Otherwise the names are quoted and joined with
        // ", ", for example: Mosaics "M31", "M33".
        val who = if (names.size == 1) "Mosaic ${names.single().quoted()}"
        else "Mosaics ${names.joinToString(", ") { it.quoted() }}"
        return "$who: enter Sensor width and height (px) on the Imaging System page to check " +
            "its layout against NINA."
    }

    /** Warning lead-in for a fields card whose edits apply to more than one target. */
    fun cardControlsWarning(action: String, count: Int): String =
        "⚠ $action This card's controls affect all $count."

    /** Confirm text for removing one panel's filter plan. */
    fun removeFilterPlanPrompt(panelLabel: String): String =
        "Remove ${panelLabel.quoted()} and its filter plan? The other panels keep their " +
        "numbers. This cannot be undone."

    /** Confirm title for the sidebar delete. */
    fun deleteTargetPrompt(targets: List<ReservationConfig>): String =
        if (targets.all { it.kind == "transit" }) "Delete transit host?" else "Delete reserved target?"

    /**
     * Confirm text for deleting a target together with its reservations, listed per category.
     * Empty categories are omitted.
     */
    fun deleteReservationsPrompt(planet: String, reservations: List<ReservationConfig>): String {
        // Only kind "visit" counts as a visit. Every other kind lands in transits, and transits
        // are listed first.
        val (visits, transits) = reservations.partition { it.kind == "visit" }
        val parts = listOfNotNull(
            describeReservations(transits, "transit reservation", "transit reservations"),
            describeReservations(visits, "reserved visit", "reserved visits"),
        )
        // The category phrases are joined with " and ", for example: Delete "X" and its transit
        // reservation A and its 2 reserved visits (B; C)?
        return "Delete ${planet.quoted()} and ${parts.joinToString(" and ")}?"
    }

    /** One category's phrase, or null when it has nothing to say. */
    private fun describeReservations(
        reservations: List<ReservationConfig>,
        singular: String,
        plural: String,
    ): String? {
        // Each reservation becomes one entry, so the count shown in the plural phrase is the
        // number of reservations.
        val described = reservations.map(::describeWindow)
        return when (described.size) {
            // Returning null lets listOfNotNull in the caller drop an empty category.
            0 -> null
            1 -> "its $singular ${described.single()}"
            else -> "its ${described.size} $plural (${described.joinToString("; ")})"
        }
    }

    /** A reservation's name and window, or "(no window)" when neither is known. */
    private fun describeWindow(reservation: ReservationConfig): String {
        // Either timestamp may fail to parse. The length is added only when both ends parse.
        val start = parseEpochSecond(reservation.windowStartUtc)
        val end = parseEpochSecond(reservation.windowEndUtc)
        val length = if (start != null && end != null) {
            ReservationWalls.formatRange(start, end)
        } else {
            null
        }
        // A blank planet name counts as missing. The text falls back to "(no window)" only when
        // both the name and the length are absent.
        return listOfNotNull(reservation.planetName?.ifBlank { null }, length)
            .joinToString(" ")
            .ifEmpty { "(no window)" }
    }

    /** Confirm text for a plan-changing apply that also switches the other panels' plan. */
    fun replaceOtherPanelsPrompt(
        count: Int,
        thisLabel: String,
        dropped: List<Pair<String, List<FilterCarryOver.DroppedFrames>>>,
        moved: List<Pair<String, List<FilterCarryOver.MovedFrames>>>,
    ): String {
        // The count is inserted unchanged, so the "(s)" covers both singular and plural.
        val head = "Replace the filter plan on the other $count panel(s) with ${thisLabel.quoted()}'s? " +
            "Accepted counts are kept on matching rows."
        // Each tail begins with its own space and is empty when its list is empty, so the head
        // then stands alone.
        return head + droppedText(dropped) + movedText(moved)
    }

    /**
     * An empty list yields "", so the sentence is omitted entirely rather than shown with no
     * items.
     */
    private fun droppedText(
        dropped: List<Pair<String, List<FilterCarryOver.DroppedFrames>>>,
    ): String =
        if (dropped.isEmpty()) "" else " No longer counted: ${groupedPlanFrames(dropped)}."

    /**
     * Same rule as droppedText, applied to rows that keep their counts under changed settings.
     */
    private fun movedText(
        moved: List<Pair<String, List<FilterCarryOver.MovedFrames>>>,
    ): String =
        if (moved.isEmpty()) "" else " Kept on rows with new settings: ${groupedRowFrames(moved)}."

    /**
     * One "filter exposure: count" fragment; falls back to the accepted seconds when no frames
     * are counted.
     */
    fun describeFilterCounts(dropped: FilterCarryOver.DroppedFrames): String =
        "${dropped.filterName} ${dropped.exposureSeconds} s: " +
            (if (dropped.acceptedPerSecond() > 0) "${dropped.acceptedPerSecond()} accepted"
            else "${dropped.acceptedSeconds} s accepted")

    /** The same, followed by how the row's settings changed. */
    fun describeFilterCountsWithRows(moved: FilterCarryOver.MovedFrames): String =
        "${moved.filterName} ${moved.exposureSeconds} s: " +
            (if (moved.acceptedPerSecond() > 0) "${moved.acceptedPerSecond()} accepted"
            else "${moved.acceptedSeconds} s accepted") +
            " (${moved.change})"

    // --- plan loads --------------------------------------------------------------------

    /** Confirm text for loading a saved plan into one panel. */
    fun loadPlanPrompt(
        templateName: String,
        dropped: List<FilterCarryOver.DroppedFrames>,
        moved: List<FilterCarryOver.MovedFrames>,
    ): String =
        "Load ${templateName.quoted()}? Matching rows keep their accepted counts." +
            droppedText(if (dropped.isEmpty()) emptyList() else listOf("" to dropped)) +
            movedText(if (moved.isEmpty()) emptyList() else listOf("" to moved))

    /**
     * Confirm text for loading a plan into every panel of a selection. Dropped and moved frames
     * are listed per panel.
     */
    fun replaceAllPanelsPrompt(
        templateName: String,
        selectionLabel: String,
        plans: List<FilterCarryOver.CarryPlan>,
        single: (BookingForm) -> String,
    ): String {
        // The same single() label names each panel here and prefixes that panel's group below.
        val panels = plans.joinToString(", ") { single(it.session) }
        val head = "Replace the filter rows of all ${plans.size} panels of ${selectionLabel.quoted()} " +
            "($panels) with ${templateName.quoted()}? Matching rows keep their accepted counts."
        // Panels with nothing dropped or moved are left out, so no group prints a bare label.
        val dropped = plans.filter { it.droppedList.isNotEmpty() }.map { single(it.session) to it.droppedList }
        val moved = plans.filter { it.movedList.isNotEmpty() }.map { single(it.session) to it.movedList }
        return head + droppedText(dropped) + movedText(moved)
    }

    /** Wraps the text in double quotes. */
    private fun String.quoted(): String = "\"$this\""

    /**
     * A null or empty label adds no prefix. loadPlanPrompt passes "" so its one group prints
     * without a label.
     */
    private fun String?.withTrailingSpace(): String =
        if (isNullOrEmpty()) "" else "$this "

    /** The moved-by sentence of a correction's preview. */
    fun movesItText(separationText: String): String =
        "Moves it $separationText."

    /** The measured motion, or null when it is below half an arcsecond. */
    fun movementNote(movementDegrees: Double, separationText: String): String? =
        if (movementDegrees * 3600.0 >= 0.5) movesItText(separationText) else null

    /**
     * The rotation half of a correction's preview: "Rotation unchanged at 106.7°." when there is
     * no new value, "Rotation 95° → 106.7°." when there is.
     */
    fun rotationChange(before: String, after: String?): String =
        if (after == null) "Rotation unchanged at $before."
        else "Rotation $before → $after."

    /**
     * The counts text is inserted verbatim inside the parentheses.
     */
    fun resetCountsPrompt(counts: String): String =
        "Resets its accepted counts ($counts) to zero and marks it reviewed: unreviewed " +
            "frames stop counting."

    /** Warning for a correction of a panel that has already been partly shot. */
    fun partlyShotWarning(slop: String): String =
        "Partly shot at $slop: either correction resets the panels it changes and leaves " +
            "those frames on another layout."

    /** Each group's dropped frames, prefixed with its label when it has one. */
    private fun groupedPlanFrames(
        groups: List<Pair<String, List<FilterCarryOver.DroppedFrames>>>,
    ): String = groups.joinToString("; ") { (label, dropped) ->
        label.withTrailingSpace() + dropped.joinToString(", ") { describeFilterCounts(it) }
    }

    /**
     * Groups are separated by "; " and rows within a group by ", ". Example: P1 Ha 300 s: 12
     * accepted (gain 100 → 120); P2 OIII 300 s: 600 s accepted (…).
     */
    private fun groupedRowFrames(
        groups: List<Pair<String, List<FilterCarryOver.MovedFrames>>>,
    ): String = groups.joinToString("; ") { (label, moved) ->
        label.withTrailingSpace() + moved.joinToString(", ") { describeFilterCountsWithRows(it) }
    }
}
