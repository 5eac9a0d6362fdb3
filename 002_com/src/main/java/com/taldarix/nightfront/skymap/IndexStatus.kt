package com.taldarix.nightfront.skymap

/**
 * State of the linked astrometric index as seen before a photo goes to PixInsight.
 */
sealed interface IndexStatus {
    /** No index linked. */
    data object NotLinked : IndexStatus

    /** Not yet answered. */
    data object Checking : IndexStatus

    /** The file at [path] changed; [dimensionsMatch] tells whether its dimensions still agree. */
    data class Changed(val path: String, val dimensionsMatch: Boolean) : IndexStatus

    /** The files at [path] are gone. */
    data class Missing(val path: String) : IndexStatus

    /** The index at [path] is there. */
    data class Present(val path: String) : IndexStatus
}
