package com.taldarix.nightfront.skymap

/**
 * Three outcomes: solved, no API key, or failed.
 */
sealed interface AstrometryNetResult {
    /**
     * Unlike ASTAP's placement, no solver version is set here.
     */
    data class AstrometryNetSolved(
        val wcs: TanWcs,
        val sipPresent: Boolean,
        val submissionId: Long,
        val jobId: Long,
    ) : AstrometryNetResult {
        /** Caller-supplied time, like ASTAP. */
        fun toPlacement(placedAtUtc: String): Placement = Placement(
            wcs = wcs,
            source = "astrometry-net",
            solver = "astrometry.net",
            placedAtUtc = placedAtUtc,
            sipDropped = true.takeIf { sipPresent },
        )
    }

    /** No key, no attempt. Distinct from every failure that begins with an upload. */
    data class AstrometryNoApiKey(val detail: String) : AstrometryNetResult
    /**
     * A failure that occurs once an attempt has begun.
     */
    data class AstrometryFailed(val reason: SolveErrorKind, val detail: String) : AstrometryNetResult

}
