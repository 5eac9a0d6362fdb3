package com.taldarix.nightfront.skymap

/**
 * Whether the file the user linked still resolves to what was chosen.
 */
sealed interface LinkStatus {
    /** Nothing is linked. */
    data object NotLinked : LinkStatus

    /** The linked file is gone. */
    data class Missing(val path: String) : LinkStatus

    /**
     * The linked file changed. [dimensionsMatch] tells whether its dimensions still agree with
     * the chosen one.
     */
    data class Changed(val dimensionsMatch: Boolean) : LinkStatus

    /** The chosen file resolves unchanged. */
    data object Ok : LinkStatus
}
