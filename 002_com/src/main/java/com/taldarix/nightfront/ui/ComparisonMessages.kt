package com.taldarix.nightfront.ui

import java.util.Locale

/** Shared phrasing for the comparison-star surfaces: below-minimum explanations and catalog labels. */
internal object ComparisonMessages {

    /** True only when both flags are. */
    fun bothTrue(first: Boolean, second: Boolean): Boolean = first && second

    /**
     * Locale.ROOT keeps a decimal point on every device, so 12.345 prints as "12.3′".
     */
    fun beyondReachNote(separationMinutes: Double): String =
        "the host target stands %.1f′ from the host star, beyond an offset's reach".format(Locale.ROOT, separationMinutes)

    fun notCheckedNote(reason: String): String = "Comparison stars not checked: $reason."

    /**
     * Only the two PixInsight-sourced ids produce a note. Every other source returns null, so
     * callers append nothing.
     */
    fun vizierUnreachableNote(source: String?): String? = when (source) {
        "pi-gaia-bvr", "pi-apass10" -> " From ${catalogLabel(source)}, VizieR unreachable."
        else -> null
    }

    /**
     * Each note becomes its own sentence, with a leading space, a capitalised first letter and a
     * trailing period. ["seeing poor"] gives " Seeing poor.", and an empty list gives an empty
     * string.
     */
    fun joinSentences(notes: List<String>): String = notes.joinToString("") { " ${it.replaceFirstChar { c -> c.uppercaseChar() }}." }

    fun refreshFailedNote(reason: String): String = "Refresh failed ($reason); showing the earlier check."

    /** A rotation or offset angle in minimal-decimal degrees (up to 2dp, no trailing zeros). */
    fun formatDegrees(angle: Double): String = "\u00b0".let { degree ->
        "%.2f".format(Locale.ROOT, angle).trimEnd('0').trimEnd('.') + degree
    }

    /**
     * The noun is singular only for exactly 1, so 0 gives "0 comparison stars".
     */
    fun starCountLabel(n: Int): String = "$n comparison star${if (n == 1) "" else "s"}"

    fun starsInFieldNote(n: Int, angle: Double): String = "${starCountLabel(n)} in the field at ${formatDegrees(angle)}."

    /**
     * With a suggestion the sentence ends in a call to frame it, as in "Only 1 in the field at
     * 12.5°; 4 at 30° — Frame it."
     */
    fun partialFieldNote(n: Int, angle: Double, suggestion: String?): String =
        "Only $n in the field at ${formatDegrees(angle)}${suggestion?.let { "; $it — Frame it." } ?: "."}"

    fun countAtDistanceNote(n: Int, angle: Double): String =
        "$n at ${formatDegrees(angle)}"

    fun frameMovedNote(n: Int, angle: Double, offsetArcminutes: Double): String =
        "$n with the frame's center moved %.1f′ and turned to ${formatDegrees(angle)}".format(Locale.ROOT, offsetArcminutes)

    /**
     * A null angle drops the best-count clause entirely.
     */
    fun rotationLimitNote(n: Int, bestAngle: Double?): String =
        "no rotation or offset keeps 3${bestAngle?.let { "; the most is $n at ${formatDegrees(it)}" } ?: ""}"

    /** User-facing label for a stored comparison-catalog id; unknown ids are shown as they are. */
    fun catalogLabel(source: String?): String = when (source) {
        null -> "—"
        "apass9" -> "APASS DR9 (VizieR)"
        "pi-apass10" -> "APASS DR10 (PixInsight)"
        "pi-gaia-bvr" -> "Synthetic BVR (PixInsight)"
        "simbad" -> "SIMBAD"
        "simbad-otype" -> "SIMBAD object types"
        "vsx" -> "VSX"
        else -> source
    }

    /**
     * The description of one comparison star.
     */
    fun starDescriptionLabel(
        name: String, vMag: Double, bMinusV: Double?, inFrame: Boolean,
    ): String = buildString {
        append(name).append(" · V ").append("%.2f".format(Locale.ROOT, vMag))
        // A missing B−V is spelled out as unknown rather than left off.
        bMinusV?.let { append(" · B−V ").append("%.2f".format(Locale.ROOT, it)) } ?: append(" · B−V unknown")
        append(if (inFrame) " · in the frame" else " · outside the frame")
    }

    /** The expand action's label, naming how many rows it uncollapses. */
    fun showAllLabel(count: Int): String = "Show all ($count)"

    // --- Formatting ---

    fun formatTwoDecimals(value: Double): String = "%.2f".format(Locale.ROOT, value)
    fun formatOptionalDecimal(value: Double?): String = value?.let { "%.2f".format(Locale.ROOT, it) } ?: "—"

    /** Zero-width space: a line-break opportunity between the two coordinate halves. */
    private val zeroWidthSpace = "\u200B"

    /** A J-name's RA part followed by its signed Dec part. */
    private val coordinatePattern = Regex("""(J\d+\.\d+)([+-]\d+\.\d+)""")

    fun splitCoordinates(coordinates: String): String {
        // Anything that does not match the whole pattern is returned unchanged. "J10.5-3.25"
        // becomes "J10.5", a zero-width space, then "-3.25".
        val match = coordinatePattern.matchEntire(coordinates) ?: return coordinates
        return "${match.groupValues[1]}$zeroWidthSpace${match.groupValues[2]}"
    }
}
