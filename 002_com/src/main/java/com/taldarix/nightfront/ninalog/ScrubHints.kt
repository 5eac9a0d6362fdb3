package com.taldarix.nightfront.ninalog

/**
 * Hints for scrubbing: literal machine names to redact, site coordinates in degrees, and
 * literal secrets.
 */
data class ScrubHints(
    val machineNames: Set<String> = emptySet(),
    val siteCoordinatesDeg: List<Double> = emptyList(),
    val literalSecrets: Set<String> = emptySet(),
) {
    /**
     * An empty companion lets extensions be declared as ScrubHints.name.
     */
    companion object
}
