package com.taldarix.nightfront.ninalog

/** Counts of unreadable files, skipped lines and unknown lines. */
data class ObservingConditionsUnnamed(
    val unreadableFiles: Int = 0,
    val skippedLines: Int = 0,
    val unknownLines: Int = 0,
)
