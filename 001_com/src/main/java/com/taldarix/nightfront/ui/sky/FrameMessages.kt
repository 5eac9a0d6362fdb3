package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.AngleUnits
import com.taldarix.nightfront.mosaic.Answer
import com.taldarix.nightfront.skymap.FrameThresholds
import com.taldarix.nightfront.skymap.MosaicPlan
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The frame reviewer's words and numbers in one place: dialog titles and bodies, confirmation
 * lines, config statuses, and the formatting of angles, sizes and durations.
 */
object FrameMessages {

    // Asks before discarding the current frame to open another one.
    fun discardAndOpen(description: String): String =
        "Discard this frame and open $description?"

    // The header line: what is being framed, and for which config. [viewOnly] marks a frame
    // that cannot be saved.
    fun describeFrame(configName: String?, plan: MosaicPlan?, viewOnly: Boolean, moveFrame: FrameTarget?): String {
        if (configName == null) return "Frame"
        val config = configName
        // A 1 × 1 plan counts as a single frame, not a mosaic; the same product test is used in
        // createActionLabel, createDescription and siteHint.
        val size = if (plan != null && plan.columns * plan.rows > 1) "mosaic" else "frame"
        return when {
            // The move case is checked before viewOnly, so a view-only frame that has a move
            // target still names that target.
            moveFrame != null -> if (viewOnly)
                "\"${moveFrame.name}\" in $config · view only"
            else
                "Move \"${moveFrame.name}\" in $config"

            viewOnly -> "Frame for $config · view only"

            else -> "New $size for $config"
        }
    }

    // The config's save state; a config from a newer NightFront cannot be saved at all.
    fun saveStatus(answer: Answer, newerThanApp: Boolean): String = when {
        // The newer-version check comes first, so such a config never reads "Saved", even when the
        // answer is No or Unknown.
        newerThanApp && answer == Answer.Yes ->
            "Unsaved changes in this config, which cannot be saved: it is from a newer NightFront"
        newerThanApp -> "Read-only: this config is from a newer NightFront, so nothing can be saved to it"
        else -> when (answer) {
            Answer.Yes -> "Unsaved changes in this config (they are saved with the next write)"
            Answer.No -> "Saved"
            Answer.Unknown -> "Not known yet (the config is still loading)"
        }
    }

    // Adds a note to a save confirmation when the save also wrote the config's other unsaved
    // changes; otherwise the line is returned as it is.
    fun appendSavedNote(line: String, alsoUnrelatedSections: Boolean): String =
        if (alsoUnrelatedSections) "$line It also saved this config's other unsaved changes." else line

    // A mosaic that fits no NINA grid can be moved but not rotated.
    fun noGridMessage(camera: String?): String =
        "This mosaic fits no NINA grid (${camera ?: "unknown"}), so it can be moved here " +
                "but not turned: the rotate handle and [ ] are off."

    // The frame already is the named target, so Move is the action that applies to it.
    fun alreadyMovedMessage(targetName: String): String =
        "This frame is \"$targetName\" already: Move moves it. Choose New frame to create another."

    // The frame's target is no longer on the config's target list.
    fun targetRemovedMessage(name: String): String =
        "\"$name\" is no longer on this config's target list. Nothing was changed."

    // The target already stands exactly where the frame is.
    fun alreadyThereMessage(name: String): String =
        "\"$name\" is already exactly there. Nothing was changed."

    /**
     * The button label: a mosaic when the plan has more than one panel, otherwise a single target.
     */
    fun createActionLabel(plan: MosaicPlan?): String =
        if (plan != null && plan.columns * plan.rows > 1) "Create a planned mosaic"
        else "Create a planned target"

    // What Create does, shown before it runs.
    fun createDescription(configName: String, plan: MosaicPlan?): String {
        val unit = if (plan != null && plan.columns * plan.rows > 1)
            "one mosaic of ${plan.columns} × ${plan.rows} panels" else "one target"
        return "Creates $unit, Planned, on $configName's Targets page, at the frame's center" +
                " and NINA's rotation, and saves $configName. It has no exposure plan yet." +
                " Nothing is sent to NINA."
    }

    /**
     * The dialog title names the target for a single relocation and the whole mosaic for a mosaic
     * move.
     */
    fun moveTitle(change: MoveChange): String = when (change) {
        is MoveChange.Relocate -> "Move \"${change.move.panel.mosaicName}\"?"
        is MoveChange.MosaicMove -> "Move the whole mosaic?"
    }

    // The move confirmation's body: what moves, what was accepted on it, and what the reset
    // of the accepted counts does and does not do.
    fun moveDetails(change: MoveChange, configName: String): String = buildString {
        when (change) {
            is MoveChange.Relocate -> {
                val m = change.move
                append("\"${m.panel.mosaicName}\", in $configName, moves ${formatArcMinutes(m.newX)}")
                m.newRotation?.let { append(", rotation ${formatDegrees(m.newY)} → ${formatDegrees(it)}") }
                append(".")
                if (m.reviewed) append(" With the small changes already made since its" +
                        " accepted counts were last reset, it is now more than 0.1° or 5″" +
                        " from where those frames were taken.")
                append("\n\n")
                // The total comes first, then each filter's share in the order the counts hold.
                append("Accepted on it: ${formatDuration(m.acceptedSeconds)} (")
                append(m.acceptedCounts.joinToString(", ") { (filter, seconds) ->
                    "$filter ${formatDuration(seconds)}"
                })
                append("). Reset to 0 by the move; the frames are kept on disk.\n\n")
                append("The accepted count is reset because a different pointing is a different composition. Nothing on ")
                // The escaped backslash prints as a single one, so the user sees rejected\ as the
                // folder name.
                append("disk is deleted: move the old lights into the rig's rejected\\ folder to make the zero stick.")
            }

            is MoveChange.MosaicMove -> {
                val mosaic = change.mosaic
                append("\"${mosaic.mosaicName}\", ${mosaic.panelCount} panels, in $configName. ")
                // Exactly two panels read "Both"; any other count is spelled out.
                append(if (mosaic.panelCount == 2) "Both panels move together"
                else "All ${mosaic.panelCount} panels move together")
                if (mosaic.exact) append(", laid out on NINA's own grid.")
                else {
                    // No NINA grid fits, so the panels keep their layout; the reason is named.
                    val why = mosaic.notExactReason ?: "no NINA grid fits it"
                    append(", carried as they are: NOT re-laid on NINA's grid, because $why.")
                }
                append("\n\n")
                append("Panel — Accepted — After the move\n")
                mosaic.panels.forEach { panel ->
                    val after = when {
                        // A panel that does not move is reported unchanged, even when it has
                        // accepted time.
                        !panel.moves -> "no change"
                        panel.acceptedSeconds > 0 -> "reset to 0, frames kept on disk"
                        else -> "moves (nothing accepted)"
                    }
                    // Zero accepted time shows as a bare "0" instead of "0 s".
                    val accepted = if (panel.acceptedSeconds > 0) formatDuration(panel.acceptedSeconds) else "0"
                    append("${panel.name} — $accepted — $after\n")
                }
                append("\nThe accepted count is reset per panel, as any reframe does. Nothing on disk is deleted: move the ")
                append("moved panels' old lights into the rig's rejected\\ folder to make the zero stick.")
            }
        }
    }

    // Seconds as hours and minutes, minutes, or seconds.
    fun formatDuration(seconds: Int): String {
        // Whole hours and minutes only, with leftover seconds dropped once a minute is reached.
        // For example, 3725 reads "1 h 2 m", 3600 reads "1 h 0 m", 59 reads "59 s" and 0 reads "0
        // s".
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return when {
            h > 0 -> "$h h $m m"
            m > 0 -> "$m m"
            else -> "$seconds s"
        }
    }

    // Angles in degrees; distances graded from arcseconds through arcminutes to degrees.
    private fun formatDegrees(deg: Double): String = "%.2f°".format(Locale.US, deg)
    /**
     * Under one arcminute (1/60°), the value shows in whole arcseconds, so 0.01° reads "36″".
     * Under one degree it shows in tenths of arcminutes, so 0.5° reads "30.0′". Anything larger
     * shows in degrees, so 1.5° reads "1.50°".
     */
    private fun formatArcMinutes(deg: Double): String = when {
        // Locale.US keeps the decimal point a dot whatever the device locale is; the other
        // formatters here do the same.
        deg < 1.0 / 60.0 -> "%.0f″".format(Locale.US, deg * 3600.0)
        deg < 1.0 -> "%.1f′".format(Locale.US, deg * 60.0)
        else -> "%.2f°".format(Locale.US, deg)
    }

    // The heading of the site forecast at the frame's or mosaic's center.
    fun siteHint(configName: String, plan: MosaicPlan?): String {
        val target = if (plan != null && plan.columns * plan.rows > 1) "mosaic" else "frame"
        return "What to expect from $configName's site, at the $target's center"
    }

    // What the site chart shows, and how it behaves while dragging.
    fun twilightHint(configName: String): String =
        "$configName's site, twilight, Min Altitude and horizon: the curves its Targets card " +
                "draws. While you drag they stay on the last position, marked updating…."

    // Opening a config failed, with the reason.
    fun openFailedMessage(configName: String, reason: String): String =
        "Could not open $configName: $reason"

    // The framed config was closed, so there is nothing left to frame for.
    fun configClosedMessage(configName: String?): String =
        "${configName ?: "The config"} was closed, so nothing is framed. Choose another config under Frame for."

    // --- Status: the config list's lines and the reasons framing is unavailable ---

    // One line per config: its name, then what decides whether it can be framed for.
    fun statusLine(status: ConfigStatus, state: ConfigState): String = when (state) {
        ConfigState.NO_CAMERA -> "${status.name} · no camera set (Imaging System page)"
        ConfigState.NEVER_SAVED -> "${status.name} · never saved: save it first"
        ConfigState.READ_ONLY -> "${status.name} · from a newer NightFront: update NightFront first"
        ConfigState.CHANGED_ON_DISK -> "${status.name} · changed on disk: reload it first"
        ConfigState.LOADING -> "${status.name} · loading targets…"
        // A writable config shows its field size, if known.
        ConfigState.WRITABLE -> with(status) {
            "$name · ${range?.let(::formatRange) ?: ""}"
        }
    }

    // Why framing is not available for a config; null when it is.
    fun blockedReason(state: ConfigState?): String? = when (state) {
        // A null state, meaning no config, gives no blocking reason, just as WRITABLE does.
        null, ConfigState.WRITABLE -> null
        ConfigState.NO_CAMERA -> "No camera is set for this config (Imaging System page), " +
                "so there is no field to draw."
        ConfigState.NEVER_SAVED -> "This config has never been saved: save it first to frame for it."
        ConfigState.READ_ONLY -> "This config uses features from a newer NightFront, so nothing " +
                "can be saved to it: update NightFront to frame for it."
        ConfigState.CHANGED_ON_DISK -> "This config changed on disk since it was loaded: reload it to frame for it."
        ConfigState.LOADING -> "Loading this config's targets…"
    }

    // The config's label, noting when it is ready to frame for.
    fun withLoadedNote(title: String, state: ConfigState): String =
        if (state == ConfigState.WRITABLE) "$title (targets loaded, saved before)" else title

    fun formatRange(range: Pair<Double, Double>): String =
        "${formatSize(range.first)} × ${formatSize(range.second)}"

    /**
     * Fields under one degree keep two decimals so small sizes do not collapse, so 0.75 reads
     * "0.75°" and 2.345 reads "2.3°".
     */
    private fun formatSize(deg: Double): String = when {
        deg < 1.0 -> "%.2f°".format(Locale.US, deg)
        else -> "%.1f°".format(Locale.US, deg)
    }

    // A layer's angle in degrees.
    fun formatOffset(layer: AngleUnits.LayerInfo): String = "%.2f°".format(Locale.US, layer.degrees)

    // Right ascension and declination of a position.
    fun formatCoordinates(raDeg: Double, decDeg: Double): String =
        "${FrameThresholds.formatRa(raDeg)} ${FrameThresholds.formatDec(decDeg)}"

    // The mosaic grid, with the overlap for camera-laid plans.
    fun formatPanelSize(plan: MosaicPlan): String {
        val grid = "${plan.columns} × ${plan.rows}"
        // A single panel shows only its grid, without any overlap.
        if (plan.columns * plan.rows == 1) return grid
        return when (plan) {
            is MosaicPlan.Camera -> "$grid, ${formatAmount(plan.overlap)} overlap"
            is MosaicPlan.StepGrid -> grid
        }
    }

    // An overlap with its unit: percent for a fraction, px for pixels.
    fun formatAmount(overlap: AngleUnits.Overlap): String = when (overlap) {
        is AngleUnits.Overlap.Fraction -> "${trimNumber(overlap.value * 100.0)} %"
        is AngleUnits.Overlap.Pixels -> "${trimNumber(overlap.value)} px"
    }

    // An overlap as a bare number, in the same unit as [formatAmount].
    fun formatAmountValue(overlap: AngleUnits.Overlap): String = when (overlap) {
        is AngleUnits.Overlap.Fraction -> trimNumber(overlap.value * 100.0)
        is AngleUnits.Overlap.Pixels -> trimNumber(overlap.value)
    }

    // Two decimals and no trailing zero: 60.00 reads 60, 10.06 stays 10.06.
    private fun trimNumber(value: Double): String {
        // Rounds to two decimals before trimming, so 60.004 becomes 6000.4, rounds to 6000, and
        // reads "60". A fraction overlap of 0.1 becomes 10 and reads "10 %".
        val rounded = (value * 100.0).roundToInt() / 100.0
        // A value with no fractional part after rounding prints as a whole number; any other value
        // prints through Double.toString, so 10.06 stays "10.06".
        return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
    }
}
