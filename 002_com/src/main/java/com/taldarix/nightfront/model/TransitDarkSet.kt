package com.taldarix.nightfront.model

/**
 * An immutable snapshot of the camera settings and exposures of one dark set being imported.
 */
data class TransitDarkSet(
    val gain: Int? = null,
    val offset: Int? = null,
    val readoutMode: Int? = null,
    val temperatureC: Int? = null,
    /** Exposure durations of the frames. */
    val exposures: List<Int> = emptyList(),
    val readoutModeName: String? = null,
    /** Fields ("gain", "offset") that the user still has to type. */
    val toType: Set<String> = emptySet(),
    /** Fields the user declared as having none. */
    val none: Set<String> = emptySet(),
    /** The camera's binning factor when known. Null = unknown, and unbinned is assumed. */
    val binning: Int? = null,
) {
    /** The binning factor, normalized: a null or non-positive value is full-resolution (1). */
    val binningFactor: Int get() = Binning.toBinning(binning)

    /** Distinct positive exposures, ascending. */
    val validExposures: List<Int> get() = exposures.filter { it > 0 }.distinct().sorted()

    /**
     * The name only counts when no readout mode number is set; the number for that name is then
     * one of the values to be typed.
     */
    val modeNameIfUnnumbered: String?
        get() = readoutModeName?.takeIf { readoutMode == null }

    /**
     * Describes what the set is still missing, or null when nothing is missing.
     */
    fun describeProblems(): String? {
        val problems = buildList {
            // Both gaps are merged into one clause. Exposures of [0, -5] count as none, since
            // validExposures drops non-positive values.
            if (temperatureC == null && validExposures.isEmpty()) add("has no temperature and no exposures")
            else {
                if (temperatureC == null) add("has no temperature")
                if (validExposures.isEmpty()) add("has no exposures")
            }
            // Values the user still has to type in.
            listOfNotNull(
                "gain".takeIf { "gain" in toType && gain == null && "gain" !in none },
                "offset".takeIf { "offset" in toType && offset == null && "offset" !in none },
                modeNameIfUnnumbered?.let { "readout mode number for \"$it\"" },
            ).takeIf { it.isNotEmpty() }?.let { add("needs its ${it.joinAnd()} typed") }
        }
        // For example "has no exposures and needs its gain and offset typed". An empty list gives
        // null, never an empty string.
        return problems.takeIf { it.isNotEmpty() }?.joinToString(" and ")
    }

    /**
     * Only called on non-empty lists; the else branch would fail on last() with none. ["gain",
     * "offset", "x"] gives "gain, offset and x".
     */
    private fun List<String>.joinAnd(): String = when (size) {
        1 -> this[0]
        2 -> "${this[0]} and ${this[1]}"
        else -> dropLast(1).joinToString(", ") + " and ${last()}"
    }
}
