/*
 * Holds one night's sorted samples and safety events, with counts of source files, unknown and
 * skipped lines, and unreadable files.
 */
package com.taldarix.nightfront.ninalog

data class NightConditions(
    val samples: List<ConditionsSample>,
    val safety: List<ConditionsSafety>,
    val files: Int,
    val unknownLines: Int = 0,
    val skippedLines: Int = 0,
    val unreadableFiles: Int = 0,
) {
    /**
     * False for a night built only from unreadable files, since those add no files.
     */
    val hasFiles: Boolean get() = files > 0

    override fun toString(): String =
        "ObservingConditionsNight(samples=$samples, safety=$safety, files=$files, unknownLines=$unknownLines, " +
            "skippedLines=$skippedLines, unreadableFiles=$unreadableFiles)"
}
