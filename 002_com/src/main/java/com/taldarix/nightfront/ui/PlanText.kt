package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.VisitExposureConfig
import java.time.ZoneId
import java.util.Locale

/**
 * The observer-facing wording of the planning editors, side-effect free so it is
 * testable.
 */
object PlanText {

    // Display width: the window width less 300, kept between 460 and 800.
    fun clampDisplayWidth(windowWidth: Float): Float =
        (windowWidth - 300).coerceIn(460f, 800f)

    // One plain reason per failed exposure field.
    fun exposureSecondsError(index: Int): String =
        "Exposure $index: the exposure is not a whole number of seconds, at least 1."

    fun exposureCountError(index: Int): String =
        "Exposure $index: the count per cycle is not a whole number, at least 1."

    fun exposureGainError(index: Int): String =
        "Exposure $index: the gain is not a whole number, 0 or more."

    fun exposureOffsetError(index: Int): String =
        "Exposure $index: the offset is not a whole number."

    fun exposureDitherError(index: Int): String =
        "Exposure $index: the dither frequency is not a whole number, 0 or more."

    // The reason shown when a disabled target's visit would not run.
    fun disabledVisitMessage(name: String): String =
        "$name is disabled, so its visit would not be run. Enable it, then reserve again."

    // Summarizes the exposures of one cycle. An unnamed exposure reads "?"; the
    // result is "no exposures" when there are none.
    fun describeExposures(exposures: List<VisitExposureConfig>?): String {
        // A null list is treated like an empty one, so both read "no exposures".
        val list = exposures.orEmpty()
        if (list.isEmpty()) return "no exposures"

        // Names are trimmed and a null name becomes empty, so " Ha" and "Ha" count as the same
        // filter, and all unnamed exposures group together under "?".
        val filters = list.map { it.filter?.trim().orEmpty() }
        return list.indices.joinToString(", ") { i ->
            val seconds = list[i]
            val label = filters[i].ifEmpty { "?" }
            // A filter captured at two lengths must distinguish them: name the
            // length. A single length keeps the frame count alone.
            val named = filters.count { it == filters[i] }
            // For example, Ha 300 s ×10 plus Ha 600 s ×5 reads "10 Ha 300 s, 5 Ha 600 s per
            // cycle", while a lone L ×20 reads "20 L per cycle". Only the names are compared, so
            // two rows of the same filter at the same length also get their seconds shown.
            val what = if (named > 1 && seconds.exposureSeconds != null) {
                "$label ${seconds.exposureSeconds} s"
            } else {
                label
            }
            "${seconds.count ?: 1} $what"
        } + " per cycle"
    }

    // The ranges above the altitude floor and the dark range; without a dark range
    // there is no night to describe.
    fun describeNightWindow(
        ranges: List<LongRange>,
        darkness: LongRange?,
        zone: ZoneId,
    ): String {
        // Without a dark range this returns early, even when there are ranges above the floor.
        val dark = darkness ?: return "No night on that date at this site."
        val above = if (ranges.isEmpty()) {
            "Not above the floor"
        } else {
            "Above the floor " + ranges.joinToString(", ") { it.formatRangeText(zone) }
        }
        return "$above · dark ${dark.formatRangeText(zone)}"
    }

    /**
     * Both ends are printed from first and last, so the end time is inclusive.
     */
    private fun LongRange.formatRangeText(zone: ZoneId): String =
        ReservationPlanner.formatClock(first, zone) + "–" + ReservationPlanner.formatClock(last, zone)

    // The moon-card lines.
    fun airmassMessage(airmass: Double): String =
        "Reaches airmass %.2f in this window".format(Locale.ROOT, airmass)

    fun subsMismatchMessage(name: String): String = "Subs differ from $name's rows"

    /**
     * Phase is read as a fraction: 0.5 reads "50% lit". Locale.ROOT keeps the number format the
     * same whatever the system language.
     */
    fun moonMessage(separationDegrees: Double, phase: Double): String =
        "Moon %.0f° away, %.0f%% lit".format(Locale.ROOT, separationDegrees, phase * 100)
}
