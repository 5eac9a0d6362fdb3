/*
 * Builds the analysis screen's status sentences from counts, paths and flags. The noun gets a
 * plural s whenever the count is not exactly 1.
 */
package com.taldarix.nightfront.ui

// The status lines of the analysis screen, including where its numbers came from.
object LogMessages {

    /**
     * A count of 0 also takes the plural, giving "0 earlier nights".
     */
    fun logCountNote(extra: Int): String =
        "$extra earlier night${if (extra == 1) "" else "s"} in the sample store, not listed."

    fun emptyStoreNote(dir: String): String =
        "Nothing stored yet. $dir Press Rescan logs above."

    /**
     * A non-null newest adds " at <newest>" after the count, and noFresh swaps the final period
     * for a note that the stored measurements were not used.
     */
    fun analyzedLogsNote(nights: Int, newest: String?, noFresh: Boolean): String =
        "From the $nights log file${if (nights == 1) "" else "s"} analyzed" +
            (newest?.let { " at $it" } ?: "") +
            if (noFresh) ", not the stored measurements." else "."

    fun crashLogNote(crashLog: String): String =
        "NightFront's own crashes are logged to $crashLog; send that file when reporting one."
}
