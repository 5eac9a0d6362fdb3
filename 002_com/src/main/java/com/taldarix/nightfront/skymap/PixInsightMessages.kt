package com.taldarix.nightfront.skymap

/**
 * The user-facing lines for PixInsight outcomes.
 */
object PixInsightMessages {
    /**
     * The index lives on a network drive and the blind solve timed out; the path is named so the
     * user can find the file to copy.
     */
    fun timeoutMessage(path: String): String =
        "PixInsight timed out: its astrometric index ($path) is on a network drive, too slow for a " +
            "blind solve. Copy it to a local disk and choose the copy in PixInsight's Gaia preferences."

    /** The index is not reachable; a non-blank [detail] is shown in parentheses. */
    fun unreachableMessage(detail: String?): String {
        // A null or blank detail gives an empty suffix, so the sentence never shows empty
        // parentheses.
        val why = detail?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        return "PixInsight was not tried: its astrometric index is not reachable$why."
    }

    /** PixInsight is busy; without [line] a processing run is named as the reason. */
    fun busyMessage(line: String?): String =
        "PixInsight was not tried: it is busy${line?.let { " ($it)" } ?: " with a processing run"}."

    /**
     * The line is trimmed and loses trailing periods, so "disk full.." ends as "disk full." with
     * exactly one.
     */
    fun notTriedMessage(line: String): String =
        "PixInsight was not tried: ${line.trim().trimEnd('.')}."

    /**
     * Same trimming as notTriedMessage.
     */
    fun solveFailedMessage(line: String): String =
        "PixInsight could not solve it: ${line.trim().trimEnd('.')}."

    /**
     * Same trimming as notTriedMessage.
     */
    fun unreadableSolutionMessage(line: String): String =
        "PixInsight's solution could not be read: ${line.trim().trimEnd('.')}."
}
